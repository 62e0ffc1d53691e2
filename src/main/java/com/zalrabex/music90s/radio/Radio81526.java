/*
 * Shows one radio station's track list and controls playback by sending intents to a bound audio
 * service, then mirrors the service's state on screen from the local broadcasts handled in
 * AudioServiceReceiver. The list itself comes from a separate playlist manager service: the
 * activity asks it to load, expand or save, passes lists through the manager's static
 * current-playlist slot, and takes each result in PlaylistManagerReceiver, where
 * syncWithServicePlaylist carries the playing position across. Shuffle and repeat changes are
 * written both to the activity's list and to the service's list and stored in preferences.
 * Lifecycle order matters: onCreate builds or requests the list, onStart binds the service and
 * registers the receivers, and onStop saves the list, unbinds and unregisters. Track info is
 * fetched by background tasks that start when the progress dialog is prepared, and ringtone
 * setting waits on the write-settings grant and the storage permission through a pair of pending
 * fields.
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
 * Row clicks and row context-menu creation arrive from PlaylistAdapter through the two listener
 * interfaces; the play, pause and stop buttons arrive through onClick.
 */
public class Radio81526 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    private static boolean enabled = true;

    /**
     * showShareMenu gates the share entry in the row context menu, showShareAction the share entry
     * in the toolbar menu.
     */
    private boolean showShareMenu    = true;
    private boolean showShareAction  = true;

    /**
     * -1 until onCreate replaces it with StationNames.getDefaultIndex; the index supplies the
     * station name for share text when no track text is available.
     */
    int stationIndex = -1;

    /**
     * These codes serve at once as the pending permission type and as the runtime permission
     * request code, so setRingtoneWithPermission, onRequestPermissionsResult and the literal 1, 2
     * and 3 passed to requestWriteSettings must stay equal to them.
     */
    private static final int RING_REQUEST_CODE               = 1;
    private static final int NOTIFICATION_REQUEST_CODE       = 2;
    private static final int ALARM_REQUEST_CODE              = 3;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog; any other
     * id is passed on to the base class.
     */
    private static final int SHOWING_TRACK_INFO_DIALOG          = 2;
    private static final int GETTING_TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * -1 in both means no ringtone request is waiting. They carry a request across the system
     * write-settings screen and the permission dialog, and each exit path, whether granted, denied
     * or cancelled, resets them to -1.
     */
    private int  pendingPermissionType = -1;
    private int  pendingPermissionTrack = -1;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * audioServiceBinding is set when bindService is called and audioServiceBound when the
     * connection arrives; onStart tests both so a second bind is not issued while the first is
     * still pending.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean audioCacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private Toast toast = null;
    private int toolbarTextColor = -536870913;
    private int toolbarAccentColor = -536870913;
    private int toolbarSwatchColor;

    /**
     * Gate the ringtone, notification and alarm context entries; the matching group handlers in
     * onContextItemSelected test the same flags again.
     */
    private boolean showRingtoneMenu     = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu        = false;

    /**
     * True when the track arrays hold entries the playlist manager has to expand. It decides
     * whether the list is loaded, refreshed and saved through the manager or built straight from
     * resources, and it is kept in the saved state across rotation.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;

    /**
     * Track index taken from the launching intent, -1 when none. Whichever of refreshPlaylistView
     * or onServiceConnected first has both the list and the service handles it and resets it to
     * -1, so it is acted on at most once.
     */
    private int     autoPlayTrackIndex = -1;
    /**
     * Created in onCreate; saveListState and restoreListScroll use it to store and return to the
     * first visible row.
     */
    protected LinearLayoutManager          layoutManager;

    /**
     * Set when a refresh spinner was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can start it later; needRefreshAction decides whether that menu item is
     * kept at all. Both survive rotation in the saved state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Contents of the track info dialog, kept in fields so onSaveInstanceState can store them and
     * onPrepareDialog can refill the dialog after rotation; trackInfoScrollY is the description's
     * scroll offset in pixels.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the dialog is closed by OK or cancel; onPrepareDialog fills
     * the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. It is written to the saved state, so onCreate can tell a
     * fetch was under way, and it is cleared when the result is shown or the fetch is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A uri for which no new fetch is started: when a live stream's uri equals it, onPrepareDialog
     * opens the dialog at once with empty stats.
     */
    volatile String lastBadHtml;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and shown again after rotation.
     */
    private String statusText;

    /**
     * Builds the share line for one item: the title, then whichever of artist, album and year are
     * non-empty, comma-separated in brackets, then the uri after a space for remote items; with no
     * title the uri alone is used. Title "Song", artist "A" and year "1994" give "Song (A, 1994)".
     * A null item, or one with neither title nor uri, gives an empty string that is still passed
     * through the listening_to format.
     */
    private String getListeningText(AudioItem item)
    {
        String listening = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album  = item.album;
                String year   = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum  = (album  != null && album.length()  > 0);
                boolean hasYear   = (year   != null && year.length()   > 0);

                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";

                    if (hasArtist)
                    {
                        title += artist;

                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                // Remote items get their uri appended, so the shared text also says where the item
                // plays from.
                if (!item.isRemote())
                {
                    listening = title;
                }
                else
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += item.uri;
                    listening = title;
                }
            }
            else
            {
                String uri = item.uri;

                if (uri != null && uri.length() > 0)
                {
                    listening = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, listening);
    }

    /**
     * Walks the playlist in the background and brings each cache record into line with the files
     * on disk and with the audio service's playback state, returning whether any record changed so
     * onPostExecute knows to redraw the list. All data is reached through the activity field, and
     * both loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio81526 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Both network flags are read once per run. cacheEnabled is part of every
                // file-existence test below, so while NetworkState reports no connection each
                // cached file counts as missing.
                final boolean cacheEnabled = NetworkState.isConnected();
                final boolean downloadEnabled = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    boolean matchingPlaylist = activity.playlist.isSameAs(servicePlaylist);
                    AudioItem serviceItem;
                    // When the service plays a different list, the empty placeholder stands in for
                    // its current item, so no row matches and no row is given a playback state
                    // below.
                    if (matchingPlaylist)
                    {
                        serviceItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        serviceItem = AudioItem.empty();
                    }

                    int trackCount = activity.playlist.size();
                    changed = false;

                    for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled(); ++trackIndex)
                    {
                        AudioItem item = activity.playlist.getItem(trackIndex);

                        if (item != null)
                        {
                            String itemUrl = item.uri;
                            boolean matchingItem = item.isSameAs(serviceItem);

                            if (activity.audioCacheService.hasItem(itemUrl))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
                                CacheItem.CacheState cacheState;

                                // A record flagged as cached loses the flag when its file name is
                                // empty, its file is gone, or the existence test fails for lack of
                                // a connection.
                                if (cacheItem.cached)
                                {
                                    boolean fileExists = (cacheEnabled
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setItemFlag(itemUrl, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download not yet flagged is flagged when its file
                                    // exists and reset to NONE otherwise; in both cases the row
                                    // counts as changed.
                                    boolean fileExists = (cacheEnabled
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setItemFlag(itemUrl, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                cacheState = cacheItem.state;

                                // Queued items start downloading only while downloads are allowed
                                // and only when the item is downloadable and not a live stream. A
                                // row still marked PLAYING or STREAMING that is not the service's
                                // current item on this list is marked STOPPED.
                                if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    if (!matchingPlaylist || !matchingItem)
                                    {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current item on this list gets STREAMING or PLAYING
                            // while it plays and PAUSED while paused; a stopped item is left as it
                            // is. This step runs whether or not the item already had a cache
                            // record.
                            if (matchingPlaylist && matchingItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(
                                                itemUrl, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(
                                                itemUrl, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(
                                            itemUrl, CacheItem.CacheState.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run, and playback states in the
                    // records are left untouched.
                    final boolean cacheEnabled2 = cacheEnabled;

                    int trackCount = activity.playlist.size();
                    changed = false;

                    for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled(); ++trackIndex)
                    {
                        AudioItem item = activity.playlist.getItem(trackIndex);

                        if (item != null)
                        {
                            String itemUrl = item.uri;

                            if (activity.audioCacheService.hasItem(itemUrl))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);

                                if (cacheItem.cached)
                                {
                                    boolean fileExists = (cacheEnabled2
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setItemFlag(itemUrl, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = (cacheEnabled2
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setItemFlag(itemUrl, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread after the background work; the list is redrawn only when a
         * record changed and the task was not cancelled in the meantime.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            boolean changed = ((Boolean) result).booleanValue();

            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The cache sync task; onStop cancels it and drops the reference.
     */
    CacheSyncTask metadataTask;

    /**
     * True only for a non-null value that differs from lastBadHtml; a null value always gives
     * false.
     */
    private boolean isNewBadHtml(String html)
    {
        boolean isNew = false;

        if (html != null)
        {
            isNew = !html.equals(lastBadHtml);
        }

        return isNew;
    }

    /**
     * Finishes a fetch: the task and pending item are cleared at once, and the dialog work is
     * posted to uiHandler so it runs on the main thread even when a task callback calls this. The
     * progress dialog is removed rather than dismissed, so the next request builds a fresh one in
     * onCreateDialog, and the scroll offset is reset so new info opens at the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 result)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        Handler handler = uiHandler;

        if (handler != null)
        {
            final Runnable r = new Runnable()
            {
                @SuppressWarnings("deprecation")
                @Override
                public final void run()
                {
                    removeDialog(GETTING_TRACK_INFO_PROGRESS_DIALOG);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(SHOWING_TRACK_INFO_DIALOG);

                    isNewBadHtml(item.uri);
                }
            };

            handler.post(r);
        }
    }

    /**
     * Package-level entry points that let the fetch callbacks reach this activity's private state;
     * each one forwards to, or clears, a single member.
     */
    static void showLiveTrackInfo(Radio81526 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio81526 radio) {
        radio.trackInfoTask = null;
    }

    static void clearPendingTrackInfoItem(Radio81526 radio) {
        radio.pendingTrackItem = null;
    }

    static void resetTrackInfoScroll(Radio81526 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Fills the dialog fields from the item and an optional stream-stats result. Artist, album and
     * year are always emptied here, so those dialog sections stay hidden, and the description
     * always comes from the item.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 result)
    {
        String stats;

        // A null result and the TrackInfo2.empty() instance (compared by reference) both mean no
        // stream stats. Only the title is set, and the empty stats text hides that section.
        if (result != null && result != TrackInfo2.empty())
        {
            String nl = System.getProperty("line.separator");

            if (result.getSongTitle().length() > 0)
            {
                // A non-empty song title from the stream follows the item title after a blank
                // line, for example the station title, an empty line, then the current song.
                trackInfoTitle = item.title + nl + nl + result.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // Any non-zero status is reported as online; only 0 gives the offline text.
            int metadataStatusStringId = (result.status != 0)
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline;

            // Five lines joined by the platform line separator: online state, current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            stats = getString(metadataStatusStringId) + nl
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + nl
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + nl
                    + getString(R.string.metadata_bitrate, result.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            stats = "";
        }

        trackInfoShoutcast = stats;
        trackInfoArtist = "";
        trackInfoAlbum  = "";
        trackInfoYear   = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies the mode to the activity's list and to the service's list, stores its name under
     * PLAYLIST_MODE and shows the message only when non-empty, so the menu handlers pass null to
     * stay silent. commit writes synchronously, so the value is stored before the method returns.
     * Each step is skipped when its target is missing, which lets it run before the service is
     * bound.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences settings = getAudioPreferences();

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
        {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, except that the service is updated through its own
     * setRepeatMode and the mode name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences settings = getAudioPreferences();

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; closing the
     * dialog with back or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        (new AlertDialog.Builder(this))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Records the request, then asks the user before opening the system write-settings screen for
     * this package. Request code 50 is the value onActivityResult tests to resume the request;
     * declining or cancelling clears the pending pair so a later result cannot act on stale
     * values.
     */
    private void requestWriteSettings(final int requestType, final int trackIndex)
    {
        pendingPermissionType = requestType;
        pendingPermissionTrack = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener =
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                        startActivityForResult(intent, 50);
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
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };

        showPermissionDialog(message, okListener, cancelListener);
    }

    /**
     * From API 23 the user's grant is tested with Settings.System.canWrite; below that no runtime
     * check exists, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean allowed = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            allowed = Settings.System.canWrite(this);
        }
        else
        {
            allowed = true;
        }

        return allowed;
    }

    /**
     * A missing telephony service is treated as a phone; only a phone type of PHONE_TYPE_NONE
     * gives false.
     */
    private boolean isPhoneCapable()
    {
        boolean isPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null)
        {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                isPhone = false;
            }
        }

        return isPhone;
    }

    /**
     * Compares with the literal value of Environment.MEDIA_MOUNTED, so read-only, removed or
     * unmounted storage all give false.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return "mounted".equals(state);
    }

    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queueing
     * behind it. Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 asks for the toolbar theme's text color; if the theme attribute is missing,
     * toolbarTextColor keeps its previous value. The accent color is derived from the themed
     * toolbar context with the text color passed in. The play, pause and stop icons are tinted
     * with SRC_IN so only their shapes take the color, while the title and time views get it as
     * text color.
     */
    private void applyToolbarColors(int textColor)
    {
        if (textColor == -1)
        {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (toolbarThemeResId != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                toolbarTextColor = textColor;
            }
        }
        else
        {
            toolbarTextColor = textColor;
        }

        toolbarAccentColor = toolbarTextColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (toolbarThemeResId != 0)
        {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), toolbarTextColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);

        if (playView != null)
        {
            playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);

        if (pauseView != null)
        {
            pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null)
        {
            trackTitle.setTextColor(toolbarTextColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);

        if (timeView != null)
        {
            timeView.setTextColor(toolbarTextColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);

        if (stopView != null)
        {
            stopView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * False while the service is unbound or no list exists; otherwise true when the service's list
     * is this list by isSameAs. Most playback display updates are gated on this result.
     */
    private boolean isPlaylistCurrent()
    {
        boolean playlistIsCurrent = false;

        if (audioService != null && playlist != null)
        {
            Playlist activePlaylist = audioService.getPlaylist();
            playlistIsCurrent = playlist.isSameAs(activePlaylist);
        }

        return playlistIsCurrent;
    }

    /**
     * Checks in order: external storage mounted, a list present, an item at a valid index, the
     * item not a live stream and, for ringtones, a phone-capable device; each failure shows its
     * own long toast. Only when all pass is SetRingtoneService started with the item, the list's
     * folder and the RingtoneManager type. type must be one of the three RingtoneManager types,
     * since getRingtoneTypeName throws for any other.
     */
    private void setRingtoneForItem(int position, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Request codes 1 to 3 are the ringtone types set by setRingtoneWithPermission. On a grant the
     * ringtone is set for the saved track; a denial or an empty result array does nothing. The
     * pending pair is cleared afterwards in every case, including codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case RING_REQUEST_CODE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_REQUEST_CODE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_REQUEST_CODE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * type is RING_REQUEST_CODE, NOTIFICATION_REQUEST_CODE or ALARM_REQUEST_CODE and also serves
     * as the permission request code. Without storage permission it asks, first explaining in a
     * dialog when the platform says a rationale should be shown, and leaves the pending pair for
     * onRequestPermissionsResult. With permission it sets the ringtone at once and clears the
     * pair; any other type does nothing on that path.
     */
    private void setRingtoneWithPermission(final int type, int position)
    {
        String[] ringtonePermission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        pendingPermissionType = type;
        pendingPermissionTrack = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingPermissionType, recorded above, is used as the request
                                // code so the result maps back to the same ringtone type.
                                ActivityCompat.requestPermissions(Radio81526.this, ringtonePermission, pendingPermissionType);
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
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                showPermissionDialog(message, okListener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, ringtonePermission, type);
            }
        }
        else {

            // Maps the request code to the RingtoneManager type it stands for.
            switch (type)
            {
                case RING_REQUEST_CODE: {
                    setRingtoneForItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case NOTIFICATION_REQUEST_CODE: {
                    setRingtoneForItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case ALARM_REQUEST_CODE: {
                    setRingtoneForItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio81526_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(com.zalrabex.music90s.radio.R.array.activity_000_classes);
    }

    /**
     * Only request 50 from requestWriteSettings is handled here. If write settings is now allowed
     * and a request is waiting, it resumes through setRingtoneWithPermission, which may still ask
     * for storage permission; otherwise the pending pair is dropped. The result code is not read,
     * because canWriteSettings reports the grant directly, and super is called for every request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
            {
                if (canWriteSettings())
                {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                    {
                        setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
                    }
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Phase of the paused-time blink, flipped on each run of the blinker.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from task callbacks
     * run there.
     */
    private final Handler uiHandler = new Handler();

    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;

    /**
     * Each run flips the time view between visible and invisible; since the phase starts false,
     * the first run hides it. Paused playback starts the blinker, and the Preparing, Playing and
     * Stopped states stop it and force the view visible again.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Looks the time view up on first use and caches it; text set before the controls exist is
     * dropped.
     */
    private void setTimeText(String time)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(time);
        }
    }

    /**
     * statusText is recorded even when no view is found, so the text reaches the saved state.
     * Clearing trackTitleView, as playTrack and onStop do, forces a fresh lookup and lets
     * updateTrackDisplay write the title again.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Pause is shown only when isPlaying is true and this activity's list is the one the service
     * plays; in every other case play is shown. With the service playing some other list, for
     * example, play stays visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        final boolean currentPlaylist = isPlaying && isPlaylistCurrent();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setVisibility(currentPlaylist ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(currentPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Reads the service's position and reposts itself every 1000 ms while the service is playing,
     * so the chain ends by itself once playback stops. A position of -1 is shown as 0:00.
     * updateTrackDisplay removes a pending run before posting a new one.
     */
    private Runnable progressUpdater = new Runnable()
    {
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
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {

                    int position = audioService.getPosition();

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
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onClick(View view)
    {
        Intent intent = null;

        if (view != null)
        {
            int id = view.getId();

            if (id == com.zalrabex.music90s.radio.R.id.play)
            {
                // Play hands the activity's list to the service, then starts it with the play
                // action and the list's current index, or 0 with no list; player type 3 is set on
                // the service and in the intent.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;

                    intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX",  trackIndex);
                    intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == com.zalrabex.music90s.radio.R.id.pause)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == com.zalrabex.music90s.radio.R.id.stop)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == com.zalrabex.music90s.radio.R.id.prev)
            {
                // When the service plays this list it moves to the previous track itself;
                // otherwise only the local cursor moves and the rows are redrawn, so the next play
                // starts there. A true result from isPlaylistCurrent also guarantees audioService
                // is set.
                boolean currentPlaylist = isPlaylistCurrent();

                if (currentPlaylist)
                {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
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
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == com.zalrabex.music90s.radio.R.id.next)
            {
                // Same as the previous-track branch, moving forward; MANUAL is given as the reason
                // for the local advance.
                boolean currentPlaylist = isPlaylistCurrent();

                if (currentPlaylist)
                {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == com.zalrabex.music90s.radio.R.id.indicator_shuffle)
            {
                // Toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String message;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }

                setShuffleMode(shuffleMode, message);
            }
            else if (id == com.zalrabex.music90s.radio.R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step announced by a
                // toast.
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                String message = "";

                switch (repeatMode)
                {
                    case OFF: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, message);
                        break;
                    }
                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, message);
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, message);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        String name;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }

        return name;
    }

    /**
     * Builds the long-press menu for one row. The track index becomes each entry's item id and the
     * group id names the action, so onContextItemSelected recovers both from the chosen entry.
     * Group 6 is track info, added only when the row has an item; groups 1 to 4 are ringtone,
     * notification sound, alarm sound and share, each behind its flag, with ringtone also needing
     * a phone-capable device. An invalid index leaves the menu empty.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex)
    {
        if (playlist != null && playlist.isValidIndex(itemIndex))
        {
            AudioItem item = playlist.getItem(itemIndex);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(RADIO_METADATA_CONTEXT_MENU_GROUP_ID, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneMenu && isPhoneCapable())
            {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu)
            {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu)
            {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu)
            {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the track resource arrays. An empty shell
     * carrying this station's path, automatic expansion, the current shuffle mode, repeat OFF and
     * this class name is placed in the manager's slot first; the EXPAND intent then carries the
     * four array ids, the file name and the save flag. The answer arrives as a PLAYLIST_EXPANDED
     * or ERROR broadcast, and either one stops the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio81526.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio81526_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio81526/radio_playlist_406541_432666_81526";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Radio81526_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio81526_track_files);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio81526_track_titles);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio81526_track_descriptions);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio81526_track_types);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio81526_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the current list, then
     * returns to the saved scroll row. It also runs a waiting auto-play: the track starts when the
     * service is stopped, or paused on a different list, so playback already running, or paused on
     * this list, is left alone. The auto-play index is cleared whether or not it played.
     */
    private void refreshPlaylistView()
    {
        boolean startPlay = false;

        if (recyclerView == null)
        {

        }
        else
        {

            if (recyclerView.getAdapter() == null)
            {
                RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio81526);
                recyclerView.setAdapter(adapter);
            }
            else
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            restoreListScroll();

            // Auto-play waits until both the list and the service exist; until then the index is
            // left for onServiceConnected.
            if (playlist != null && audioService != null)
            {
                Playlist activePlaylist;

                if (autoPlayTrackIndex >= 0)
                {
                    activePlaylist = audioService.getPlaylist();

                    boolean sameList = playlist.isSameAs(activePlaylist);

                    if (audioService.isStopped())
                    {
                        startPlay = true;
                    }
                    else if (audioService.isPaused() && !sameList)
                    {
                        startPlay = true;
                    }

                    if (startPlay)
                    {
                        playTrack(autoPlayTrackIndex);
                    }

                    autoPlayTrackIndex = -1;
                }
                else if (autoPlayPending)
                {
                    activePlaylist = audioService.getPlaylist();

                    boolean sameList = playlist.isSameAs(activePlaylist);

                    if (audioService.isStopped())
                    {
                        startPlay = true;
                    }
                    else if (audioService.isPaused() && !sameList)
                    {
                        startPlay = true;
                    }

                    if (startPlay)
                    {
                        playTrack(0);
                    }
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Asks the manager to read the saved list file, passing the age limit through. The manager
     * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second makes the receiver
     * expand the list from resources instead. onCreate passes 0 rather than a day when track info
     * was showing or being fetched.
     */
    private void loadPlaylistWithMaxAge(long ageLimit)
    {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio81526.PlaylistManager.action.LOAD", null, this, Radio81526_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio81526_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
        startService(intent);
    }

    /**
     * Preferences file that holds the stored shuffle and repeat mode names.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Takes the mode from the activity's list first, then from the service, and falls back to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private int lastRotation = -1;
    /**
     * Scrolls to the row stored by saveListState in this activity's own preferences; with nothing
     * stored it goes to row 0.
     */
    private void restoreListScroll()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the list's player
     * state name and current index. Called from onPause and before a manual refresh, so the row
     * survives rebuilding the list.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);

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

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Found in onCreate; its adapter is attached later in refreshPlaylistView, which is why
     * readers of getAdapter test it for null.
     */
    protected RecyclerView recyclerView;

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, passed as the age limit when loading the
     * saved list file.
     */
    private static final long DAY_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Saved-state keys read in onCreate. onSaveInstanceState writes the same strings as literals,
     * so renaming a key here means renaming it there too; EXTRA_LAST_BAD_HTML, for instance, is
     * "LastBad7Html" on both sides.
     */
    private static final String EXTRA_SHOWING_TRACK_INFO       = "ShowingTrackInfo";
    private static final String EXTRA_LAST_BAD_HTML            = "LastBad7Html";
    private static final String EXTRA_TRACK_INFO_TITLE         = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ALBUM         = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_ARTIST        = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_YEAR          = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST     = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION   = "TrackInfoDescription";
    private static final String EXTRA_TRACK_INFO_SCROLL        = "TrackInfoScrollY";
    private static final String EXTRA_GETTING_TRACK_INFO       = "GettingTrackInfo";
    private static final String EXTRA_STATUS_TEXT               = "StatusText";
    private static final String EXTRA_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH_ACTION       = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_IS_EXPANDABLE    = "PlaylistIsExpandable";

    private static final String EVENT_NAME_BASE   = "Radio";

    /**
     * Extras of the launching intent; AutoPlayTrack carries a track index to start, -1 when
     * absent.
     */
    private static final String PREF_FROM_NOTIFICATION = "fromNotification";
    private static final String PREF_AUTO_PLAY_TRACK   = "AutoPlayTrack";

    /**
     * Group id of the track info context entry, kept apart from groups 1 to 4 and 11 to 19 handled
     * in onContextItemSelected.
     */
    private static final int    RADIO_METADATA_CONTEXT_MENU_GROUP_ID = 6;

    /**
     * Always gives "radio_event".
     */
    private static String getEventName()
    {
        return EVENT_NAME_BASE.toLowerCase() + "_event";
    }

    /**
     * On connect the service is taken from the binder's reference and the lists are reconciled: a
     * non-empty service list that is the same list replaces the activity's own reference and the
     * adapter's, so both work on one object, while an empty or missing service list is replaced by
     * the activity's. A different non-empty list keeps playing. A waiting auto-play then starts
     * without the stopped or paused test that refreshPlaylistView applies.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService) sb.serviceReference.get();
            audioServiceBound = true;
            updateTrackDisplay();
            boolean currentPlaylist = (audioService != null) && isPlaylistCurrent();

            // A service paused on this list brings back the blinking time display.
            if (currentPlaylist)
            {
                AudioService.PlaybackState playerState = audioService.getState();

                if (playerState == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        boolean samePlaylist = playlist.isSameAs(servicePlaylist);

                        if (samePlaylist)
                        {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

                            if (playlistAdapter != null)
                            {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }

                    if (autoPlayTrackIndex >= 0)
                    {
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending)
                    {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        // Called when the service's process goes away; only the bound flag is cleared here.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            audioServiceBound = false;
        }
    };

    /**
     * As soon as the cache service connects, its current data file is selected and this station's
     * own cache file is preloaded.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder sb = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) sb.serviceReference.get();
            audioCacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio81526_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            audioCacheBound = false;
            audioCacheRef = null;
        }
    };

    private PendingLoader audioCacheRef;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio81526_activity_title);
        // The radio controls layout is inflated into the stub; NO_ID keeps the id given in the
        // inflated layout rather than replacing it.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedControls = musicControls.inflate();

            if (inflatedControls == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once the controls exist, and all three route to onClick.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(com.zalrabex.music90s.radio.R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(com.zalrabex.music90s.radio.R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(com.zalrabex.music90s.radio.R.id.stop);
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that content changes never alter the list view's own size, letting it skip a
        // relayout when rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1)
        {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        // set when a track info dialog was showing or being fetched
        boolean trackInfoPending;

        // State written by onSaveInstanceState comes back here; a non-null pending item means a
        // fetch was running, which also counts as track info pending.
        if (savedInstanceState != null)
        {
            Bundle state = savedInstanceState;
            trackInfoPending = state.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = state.getString(EXTRA_LAST_BAD_HTML);
            pendingTrackItem = state.getParcelable(EXTRA_GETTING_TRACK_INFO);

            if (pendingTrackItem != null)
            {
                trackInfoPending = true;
            }

            trackInfoTitle = state.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = state.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = state.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = state.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = state.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = state.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = state.getInt(EXTRA_TRACK_INFO_SCROLL, 0);
            statusText = state.getString(EXTRA_STATUS_TEXT);

            // The restored title is shown at once, before the service connects.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = state.getBoolean(EXTRA_START_PROGRESS_WHEN_READY);
            needRefreshAction      = state.getBoolean(EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable     = state.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            trackInfoPending = false;
        }

        Intent intent = this.getIntent();

        // The intent's auto-play index is read only on a fresh start, so rotating does not start
        // the track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrackIndex = intent.getIntExtra(PREF_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(PREF_FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;

        // If the manager is idle, an expandable list is loaded from its saved file, while a plain
        // list is built straight from the four resource arrays and shown at once. If the manager
        // is busy, its broadcast will deliver the list, so only the refresh flags and the spinner
        // are set up here.
        if (!Radio81526_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio81526_track_types, R.array.Radio81526_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // A fresh start passes 86,400,000; after rotation with the info dialog open or a
                // fetch pending it passes 0.
                long maxAge = (!showingTrackInfo && !trackInfoPending) ? DAY_MILLISECS : 0;
                loadPlaylistWithMaxAge(maxAge);
            }
            else
            {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio81526/radio_playlist_406541_432666_81526";
                Playlist.PlaylistExpander expander = playlistExpander.addTracks(this, R.array.Radio81526_track_files, R.array.Radio81526_track_titles, R.array.Radio81526_track_descriptions, R.array.Radio81526_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio81526_track_types, R.array.Radio81526_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio81526_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.zalrabex.music90s.radio.R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors read the text color from the toolbar theme until a swatch
        // arrives in onToolbarSwatchReady.
        this.applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.zalrabex.music90s.radio.R.id.contentAdLayout));
    }

    /**
     * Saves the scroll row on every pause so restoreListScroll can return to it.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListState();
        retainingConfig = false;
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

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Runs each time a managed dialog is about to be shown. For the info dialog it copies the
     * stored fields into trackInfoView; for the progress dialog it starts the fetch for
     * pendingTrackItem, choosing the task by the kind of item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        TextView titleView;
        View artistHeading;
        View artistLine;
        TextView artistView;
        View albumHeading;
        View albumLine;
        TextView albumView;
        View yearHeading;
        View yearLine;
        TextView yearView;
        View shoutcastHeading;
        View shoutcastLine;
        TextView shoutcastView;
        View descriptionHeading;
        View descriptionLine;
        TextView descriptionView;

        switch (id)
        {
            case SHOWING_TRACK_INFO_DIALOG: {
                // trackInfoView exists only once onCreateDialog has built the info dialog.
                if (showingTrackInfo && trackInfoView != null) {
                    titleView = (TextView) trackInfoView.findViewById(com.zalrabex.music90s.radio.R.id.title_text);

                    if (titleView != null) {
                        String title = "";

                        // An empty or missing title falls back to the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }

                        titleView.setText(title);
                    }

                    artistHeading = trackInfoView.findViewById(com.zalrabex.music90s.radio.R.id.artist_heading);
                    artistLine = trackInfoView.findViewById(com.zalrabex.music90s.radio.R.id.artist_line);
                    artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Artist, album, year, stream stats and description share one pattern:
                    // heading, divider line and text are shown together for non-empty text and
                    // hidden together otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistView != null)
                        {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistView != null)
                        {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    albumHeading = trackInfoView.findViewById(com.zalrabex.music90s.radio.R.id.album_heading);
                    albumLine = trackInfoView.findViewById(com.zalrabex.music90s.radio.R.id.album_line);
                    albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null)
                        {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null)
                        {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    yearHeading = trackInfoView.findViewById(com.zalrabex.music90s.radio.R.id.year_heading);
                    yearLine = trackInfoView.findViewById(com.zalrabex.music90s.radio.R.id.year_line);
                    yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null)
                        {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null)
                        {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    shoutcastHeading = trackInfoView.findViewById(com.zalrabex.music90s.radio.R.id.shoutcast_heading);
                    shoutcastLine = trackInfoView.findViewById(com.zalrabex.music90s.radio.R.id.shoutcast_line);
                    shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null)
                        {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    descriptionHeading = trackInfoView.findViewById(com.zalrabex.music90s.radio.R.id.description_heading);
                    descriptionLine = trackInfoView.findViewById(com.zalrabex.music90s.radio.R.id.description_line);
                    descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null)
                        {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll is posted rather than run now, so it is applied after
                            // this call returns and the dialog is showing; trackInfoScrollY is
                            // read when the runnable runs.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                Runnable scrollTask =
                                        new Runnable()
                                {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                };
                                scrollView.post(scrollTask);
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null)
                        {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }
            case GETTING_TRACK_INFO_PROGRESS_DIALOG: {
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;

                    // Live streams fetch stream stats unless the uri equals lastBadHtml, in which
                    // case the dialog opens at once with TrackInfo2.empty(), which setTrackInfo
                    // treats as no stats.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoTask2 newTrackInfoTask = new StreamInfoTask2(new Radio81526$15(this, item));
                            trackInfoTask = newTrackInfoTask;
                            newTrackInfoTask.execute(new String[] {item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackItem = item;

                        // Packaged assets are opened as a file descriptor at folder/uri when the
                        // list has a non-empty folder; folder "tracks" and uri "a.mp3" give
                        // "tracks/a.mp3". If opening fails, the task and pending item are dropped
                        // and a callback for this item is posted instead.
                        if (item.isAsset()) {
                            MetadataLoader newAssetInfoTask = new MetadataLoader(new Radio81526$16(this, item));
                            trackInfoTask = newAssetInfoTask;

                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;

                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(path);
                                newAssetInfoTask.execute(new AssetFileDescriptor[] {afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Radio81526$17(this, item));
                                }
                            }
                        } else {
                            // Any other item is fetched from its uri with the plain stream info
                            // task.
                            StreamInfoTask newHttpInfoTask = new StreamInfoTask(new Radio81526$16(this, item));
                            trackInfoTask = newHttpInfoTask;
                            newHttpInfoTask.execute(new String[] {item.uri});
                        }
                    }
                } else if (uiHandler != null) {
                    // With no pending item the progress dialog is taken down again and a toast is shown.
                    // The removal is posted, so it happens after this prepare call returns.
                    uiHandler.post(new Radio81526$18(this));
                }

                break;
            }
        }

        return;
    }

    /**
     * Content view of the info dialog, set when onCreateDialog builds it and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Builds each managed dialog once; later showDialog calls reuse it until removeDialog discards
     * it. Closing the info dialog by OK or cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id) {
            case SHOWING_TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                        .create();
                break;
            }
            case GETTING_TRACK_INFO_PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch with interruption and
                // clears the request; removeDialog makes the next request build a fresh progress
                // dialog. With no task set, cancelling changes nothing here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_PROGRESS_DIALOG);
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
     * Stores the track info state under the keys onCreate reads. The scroll offset is taken from
     * the live view and written only while the info dialog is showing; otherwise the key is absent
     * and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
        {
            final AudioItem item = pendingTrackItem;
            outState.putParcelable("GettingTrackInfo", item);
        }

        final String html = lastBadHtml;
        outState.putString("LastBad7Html", html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(com.zalrabex.music90s.radio.R.id.scrollview);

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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * A fetch still running is cancelled with interruption before the references are dropped and
     * the base class tears down.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Null while the menu is not built or has no refresh entry; startRefreshAnimation and
     * stopRefreshAnimation test it.
     */
    private MenuItem refreshMenuItem;

    /**
     * The share entry is forced into the toolbar with its own icon when showShareAction is set and
     * removed otherwise. The refresh entry is kept only when needRefreshAction is set, and its
     * reference is stored so the spinner methods can expand it; a spinner asked for before the
     * menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareMenuItem = menu.findItem(com.zalrabex.music90s.radio.R.id.share);

            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(com.zalrabex.music90s.radio.R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(com.zalrabex.music90s.radio.R.id.refresh);

            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(com.zalrabex.music90s.radio.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The activity's list is placed in the manager's slot first, then the SAVE intent names the
     * file to write, Radio81526_playlist.json.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio81526.PlaylistManager.action.SAVE", null, this, Radio81526_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio81526_playlist.json");
        Radio81526_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * On returning from the background, an expandable list is refreshed by the manager's status:
     * EXPANDED starts a new expansion, SAVED a load with the one-day limit, and any other status
     * leaves the list alone. Ads are refreshed in the same case.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio81526_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAge = DAY_MILLISECS;
                loadPlaylistWithMaxAge(maxAge);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean retainingConfig;

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Intent intent;

        switch (item.getItemId())
        {
            case com.zalrabex.music90s.radio.R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Saves the scroll row first, so the rebuilt list reopens at the same position.
            case com.zalrabex.music90s.radio.R.id.refresh:
            {
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case com.zalrabex.music90s.radio.R.id.repeat_mode_all: {
                // Repeat entries act only when a list exists; setRepeatMode gets no message, so no
                // toast appears.
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;
            }
            case com.zalrabex.music90s.radio.R.id.repeat_mode_off: {
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;
            }
            case com.zalrabex.music90s.radio.R.id.repeat_mode_single: {
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;
            }
            // Share text comes from the service when it is active: its now-playing text in the
            // listening_to format, skipped when empty or equal to no_track, plus the current
            // item's uri for remote items. Without an active service the list's current item is
            // used, and with nothing at all the station name.
            case com.zalrabex.music90s.radio.R.id.share: {
                String statusText = "";

                if (audioService != null && audioService.isActive())
                {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        statusText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (statusText.length() > 0)
                        {
                            statusText = statusText + " ";
                        }

                        statusText = statusText + audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    statusText = getListeningText(playlist.getCurrentItem());
                }

                if (statusText.length() == 0)
                {
                    statusText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }

                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", statusText);
                startActivity(sendIntent);

                handled = true;
                break;
            }
            case com.zalrabex.music90s.radio.R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case com.zalrabex.music90s.radio.R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Sends the stop action; the entry counts as handled even with no service.
            case com.zalrabex.music90s.radio.R.id.stop: {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Negative indexes are ignored; any other index starts playback of that row.
     */
    @Override
    public final void onTrackClick(int index)
    {
        if (index < 0)
        {
        }
        else
        {

            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Moves the list's cursor, then plays only if the adapter has an item at the index and the
     * service is connected. The activity's list is handed to the service with auto-play off, and
     * the play intent carries the index. If the bound flag is down, the same intent is used to
     * bind again; otherwise the display is refreshed at once. Clearing trackTitleView lets
     * updateTrackDisplay write the new title.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (playlistAdapter != null)
        {
            item = (AudioItem) playlistAdapter.getItem(index);
        }

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", index);

            startService(intent);

            trackTitleView = null;

            if (!audioServiceBound)
            {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateTrackDisplay();
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The entry's item id is the track index and its group id the action. Every known group counts
     * as handled even when its checks fail, so only unknown groups, or an item id of -1, reach the
     * base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        int itemId = item.getItemId();

        if (itemId != -1)
        {
            AudioItem audioItem = null;
            int groupId = item.getGroupId();
            boolean writeSettingsGranted;
            Intent intent;

            switch (groupId)
            {
                // Track info: storing the item and showing the progress dialog makes
                // onPrepareDialog start the fetch.
                case RADIO_METADATA_CONTEXT_MENU_GROUP_ID: {
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(itemId);

                        if (audioItem != null)
                        {
                            pendingTrackItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }

                    handled = true;
                    break;
                }
                // Ringtone, notification and alarm all need the write-settings grant first; with
                // it, setRingtoneWithPermission handles the storage permission, and without it the
                // request waits behind the system settings screen.
                case 1: {
                    if (showRingtoneMenu)
                    {
                        writeSettingsGranted = canWriteSettings();

                        if (writeSettingsGranted)
                        {
                            this.setRingtoneWithPermission(RING_REQUEST_CODE, itemId);
                        }
                        else
                        {
                            requestWriteSettings(1, itemId);
                        }
                    }

                    handled = true;
                    break;
                }
                case 2: {
                    if (showNotificationMenu)
                    {
                        writeSettingsGranted = canWriteSettings();

                        if (writeSettingsGranted)
                        {
                            this.setRingtoneWithPermission(NOTIFICATION_REQUEST_CODE, itemId);
                        }
                        else
                        {
                            requestWriteSettings(2, itemId);
                        }
                    }

                    handled = true;
                    break;
                }
                case 3: {
                    if (showAlarmMenu)
                    {
                        writeSettingsGranted = canWriteSettings();

                        if (writeSettingsGranted)
                        {
                            this.setRingtoneWithPermission(ALARM_REQUEST_CODE, itemId);
                        }
                        else
                        {
                            requestWriteSettings(3, itemId);
                        }
                    }

                    handled = true;
                    break;
                }
                // Sharing a single row uses getListeningText, with the station name as a fallback
                // when the text is empty.
                case 4: {
                    if (showShareMenu)
                    {
                        String message = "";
                        Intent sendIntent = null;
                        int errorMessage = 0;

                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(itemId);

                            if (audioItem != null)
                            {
                                message = getListeningText(audioItem);

                                if (message.length() == 0)
                                {
                                    message = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                                }

                                sendIntent = new Intent("android.intent.action.SEND");
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra("android.intent.extra.TEXT", message);
                            }
                            else
                            {
                                errorMessage = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            errorMessage = R.string.error_no_playlist;
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }

                    handled = true;
                    break;
                }
                // Pause (16) and stop (17) act only on the row the service is playing from this
                // same list; other rows are ignored.
                case 16: {
                    if (audioService != null && playlist != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean currentPlaylist = playlist.isSameAs(servicePlaylist);

                        if (currentPlaylist && playlist.isCurrentIndex(itemId))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    handled = true;
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean currentPlaylist = playlist.isSameAs(servicePlaylist);

                        if (currentPlaylist && playlist.isCurrentIndex(itemId))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    handled = true;
                    break;
                }
                // Stops the row if the service is playing it from this list and, when the cache
                // service is bound, sets the row's stored size to 0, then redraws the list.
                case 18: {
                    if (audioService != null && playlist != null)
                    {
                        boolean changed = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean currentPlaylist = playlist.isSameAs(servicePlaylist);

                        if (currentPlaylist && playlist.isCurrentIndex(itemId))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                            }

                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                            changed = true;
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    handled = true;
                    break;
                }
                // Groups 14 and 15 both play the row.
                case 14:
                case 15: {
                    this.playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
                // Download applies only to downloadable items that are not live streams; with the
                // cache service unbound, a DOWNLOAD intent starts it with auto-play off.
                case 12: {
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(itemId);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService == null)
                            {
                                Intent aIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                aIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                                aIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                                startService(aIntent);
                            }
                            else
                            {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }

                    handled = true;
                    break;
                }
                // Download then play: a play intent carrying the track index, player type 3, list
                // id, manager prefix, title and a nested PendingIntent for loading the saved list
                // is wrapped in a PendingIntent and handed to the cache service as the auto-play
                // target, directly or through a DOWNLOAD intent when the service is unbound.
                case 11: {
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(itemId);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            int resultCode = IdGenerator.nextId();
                            Playlist playbackPlaylist = playlist;
                            String playbackItem = audioItem.title;
                            Intent playbackIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
                            playbackIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", itemId);
                            playbackIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);

                            if (playbackPlaylist != null)
                            {
                                playbackIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", playbackPlaylist.id);
                            }

                            playbackIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio81526_PlaylistManager.getActionPrefix());

                            if (playbackItem != null && !playbackItem.isEmpty())
                            {
                                playbackIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", playbackItem);
                            }

                            Intent playlist_load_intent = Radio81526_PlaylistManager.createLoadIntent(this, "Radio81526_playlist.json");
                            // Each PendingIntent gets a fresh request code from IdGenerator; with
                            // equal intents and an equal request code, flags 0 would return the
                            // existing token and keep its first extras.
                            PendingIntent load_intent = PendingIntent.getService(this, IdGenerator.nextId(), playlist_load_intent, 0);
                            playbackIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT", load_intent);

                            PendingIntent play_intent = PendingIntent.getService(this, resultCode, playbackIntent, 0);

                            if (play_intent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.uri, false, true, play_intent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", play_intent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    handled = true;
                    break;
                }
                // Cancelling a download needs the bound cache service; deleting (19) falls back to
                // a DELETE intent when it is unbound.
                case 13: {
                    if (playlist != null && audioCacheService != null)
                    {
                        audioItem = playlist.getItem(itemId);

                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    handled = true;
                    break;
                }
                case 19: {
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(itemId);

                        if (audioItem != null)
                        {
                            if (audioCacheService == null)
                            {
                                intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }

                    handled = true;
                    break;
                }
            }
        }

        if (!handled)
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Expands the refresh entry's action view as a busy indicator. With no entry yet, the request
     * is remembered in startProgressWhenReady, which also survives rotation, and
     * onCreateOptionsMenu acts on it.
     */
    private void startRefreshAnimation()
    {
        startProgressWhenReady = false;

        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the indicator if it is shown and drops any remembered request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    // Moves the service's current track position onto the newly loaded playlist and hands it to the service.
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // Both callers assign playlist = newPlaylist before calling. This test therefore
                // checks the service's list against the new playlist, and the index transfer below
                // runs only when matches reports a difference.
                if (!servicePlaylist.matches(playlist))
                {
                    // A service list that is not the same list keeps playing untouched; the method
                    // returns before handing the new list over.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // The service's own index is reused when it still points at the playing item;
                    // otherwise the playing item is looked up in the new list, first as an item
                    // and then by uri. If the service played index 4 and that track now sits at 2,
                    // indexOf gives 2; an item found by neither lookup gives -1 and the cursor
                    // stays where it was.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Receives the manager's results through the local broadcast manager and replaces the
     * activity's list with the one in the manager's slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.zalrabex.music90s.radio.Radio81526.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided against the old list before it is replaced: true when the service has no
                // list yet or plays this one, in which case the new list is handed over below.
                boolean playing = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio81526_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    // The current repeat mode is kept on every load, while shuffle mode comes from
                    // getShuffleMode.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The loaded list is synced with the service, shown and saved back, then the
                    // display and blink state are refreshed as in onServiceConnected.
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateTrackDisplay();
                    boolean currentPlaylist = (audioService != null) && isPlaylistCurrent();

                    if (currentPlaylist)
                    {
                        AudioService.PlaybackState playerState = audioService.getState();

                        if (playerState == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.zalrabex.music90s.radio.Radio81526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved file could be used, so the list is expanded from resources.
                expandPlaylist();
            }
            else if ("com.zalrabex.music90s.radio.Radio81526.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playing = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio81526_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager delivered no list.
                stopRefreshAnimation();
            }
            else if ("com.zalrabex.music90s.radio.Radio81526.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else
            {
                // The status extra must name a PlaylistStatus constant, as Enum.valueOf throws for
                // any other string; only ERROR_EXPANDING has an effect here.
                if ("com.zalrabex.music90s.radio.Radio81526.PlaylistManager.broadcast.ERROR".equals(action))
                {
                    String statusString = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");

                    if (statusString != null)
                    {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                        switch (status) {
                            case ERROR_EXPANDING: {
                                stopRefreshAnimation();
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
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action);
            }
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
     * Mirrors the audio service on screen. Every broadcast is ignored while the service plays some
     * other list, so events from that list never change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean currentPlaylist = isPlaylistCurrent();
            if (!currentPlaylist)
            {
                return;
            }
            else if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
                // The state extra must name an AudioService.PlaybackState constant, as valueOf
                // throws for any other string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state)
                {
                    // Preparing shows the service's now-playing text, already shows pause, and
                    // resets the seek bar and time before audio starts.
                    case Preparing: {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    }
                    case Playing:
                    {
                        updateTrackDisplay();
                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }
                    // Paused shows play and starts the time blinking.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if(blinker != null)
                        {
                            blinker.start();
                        }

                        break;
                    }
                    // Stopped resets time and seek bar, shows play, and blanks the title unless it
                    // already reads no_track.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                // After any state change the rows are redrawn so each row's state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra defaults to 0 when absent.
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
                // Empty text becomes no_track. While the service is stopped, new text is blanked
                // unless the title already reads no_track, which keeps the stopped screen empty.
                String text = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");

                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a null message leaves the title as it is.
                String message = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * The list this screen shows. After onServiceConnected it may be the very object the service
     * plays, and each manager broadcast replaces it with the manager's list.
     */
    private Playlist playlist;

    /**
     * Refreshes the controls only when the service plays this list. While active, the title is
     * written only if the title view cache is empty, the time comes from the current position, and
     * the once-a-second poller is restarted when playing; while inactive the time reads 0:00. The
     * buttons follow the playing state in both cases.
     */
    private void updateTrackDisplay()
    {
        boolean currentPlaylist = (audioService != null) && isPlaylistCurrent();

        if (currentPlaylist)
        {
            if (audioService.isActive())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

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
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Binds with the START action unless already bound or binding, and registers the three
     * receivers with the local broadcast manager. Each receiver field is null exactly while it is
     * unregistered, which keeps registration paired with onStop.
     */
    @Override
    public void onStart()
    {

        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !audioServiceBinding)
        {
            audioServiceBinding = true;
            Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter serviceFilter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.zalrabex.music90s.radio.Radio81526.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.zalrabex.music90s.radio.Radio81526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.zalrabex.music90s.radio.Radio81526.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.zalrabex.music90s.radio.Radio81526.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.zalrabex.music90s.radio.Radio81526.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Refreshes from a service that is already connected; a fresh bind refreshes again in
        // onServiceConnected.
        updateTrackDisplay();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync task, unbinds, unregisters the receivers and drops cached views. A service
     * started with startService for playback is not stopped by the unbind.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            boolean busy = Radio81526_PlaylistManager.isSavingOrExpanding(this);
            if (!busy)
            {
                savePlaylist();
            }
        }

        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }


        if (audioServiceBound)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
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

        // Dropping cached views makes the next lookup run afresh after a restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background of -1 means no swatch, so the controls keep their background; the foreground is
     * passed on, and -1 there makes applyToolbarColors read the theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor)
    {
        if (bgColor != -1)
        {
            toolbarSwatchColor = bgColor;

            LinearLayout layout = (LinearLayout)findViewById(com.zalrabex.music90s.radio.R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        this.applyToolbarColors(fgColor);
    }
}
