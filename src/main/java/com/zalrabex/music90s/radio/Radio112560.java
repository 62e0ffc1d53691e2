/*
 * Runs a radio screen that lists a playlist in a RecyclerView, drives playback through a bound
 * AudioService and follows per-track download state through an AudioCacheService. The playlist
 * comes from Radio112560_PlaylistManager through load, expand and save intents. The results return
 * as local broadcasts: each replaces the playlist field, and the new playlist goes to the audio
 * service when that service holds no playlist or the one being replaced. Playback state, position,
 * now-playing text and errors reach the controls through a second local receiver, which ignores
 * everything unless the service is bound and plays this activity's playlist. The playlist field,
 * audioService and the pendingPermissionRequest/pendingPermissionType pair are shared by the
 * click, menu, dialog and permission paths. onCreate must set broadcastManager and recycler before
 * onStart registers receivers and the connection callbacks touch the list, and track details are
 * fetched by tasks started in onPrepareDialog.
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
 * Handles clicks on the media control ids (only play, pause and stop are wired in onCreate) and,
 * through PlaylistAdapter's two interfaces, row clicks and row context menus; refreshPlaylistView
 * passes this activity to the adapter for all three listener roles.
 */
public class Radio112560 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabledByDefault = true;

    /**
     * -1 means no station has been chosen yet; onCreate replaces it with
     * StationNames.getDefaultIndex, and the station name becomes the share text when no track text
     * can be built.
     */
    int stationId = -1;

    /**
     * Request code of a ringtone action that waits on a permission, one of REQUEST_SET_RINGTONE,
     * REQUEST_SET_NOTIFICATION_SOUND or REQUEST_SET_ALARM_SOUND; -1 when nothing waits.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index of the track that waiting action applies to; every path that finishes or
     * abandons the action resets this and the request code to -1 together.
     */
    private int pendingPermissionType = -1;

    /**
     * Replaced in each onStart from PodcastPreferences.getPlayerType, so STREAM only holds before
     * the first onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * themeColor tints the playback icons and the title and time texts, and toolbarAccent starts
     * equal to it before the toolbar theme's accent replaces it. applyToolbarColors overwrites
     * both, and themeColor keeps this initial value only when -1 is passed and no toolbar theme
     * resolves.
     */
    private int themeColor = -536870913, toolbarAccent = -536870913;
    /**
     * Background color taken from the toolbar swatch in onToolbarSwatchReady and also applied to
     * the media controls bar.
     */
    private int toolbarColor;

    /**
     * serviceBound is true from onServiceConnected until onStop unbinds or the service
     * disconnects. serviceBinding marks a bindService call already issued, so onStart does not
     * bind a second time while the first is pending; onStop clears it only when it actually
     * unbinds.
     */
    private boolean serviceBound = false, serviceBinding = false;
    /**
     * Set and cleared by cacheConnection alongside audioCacheService.
     */
    private boolean cacheBound;
    /**
     * These four flags decide which context menu entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on groups 1 to 4; the ringtone entry additionally needs a phone.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true the share action is forced onto the toolbar with its own icon; when false the
     * share item is removed from the options menu.
     */
    private boolean shareOnToolbar = true;
    /**
     * True when the track resource arrays need expanding by the playlist manager. In that case the
     * playlist is loaded or expanded through that service, saved in onStop and reloaded in
     * onRestart, instead of being built in place in onCreate.
     */
    private boolean playlistExpandable;

    /**
     * autoPlayPending asks for track 0 to be played once both playlist and audio service exist;
     * refreshPlaylistView or onServiceConnected clears it when consumed. retainingInstance is set
     * when a configuration instance is retained and cleared in onPause.
     */
    private boolean autoPlayPending, retainingInstance;
    /**
     * recycler is looked up in onCreate without a null check, and several handlers call
     * recycler.getAdapter() directly, so the layout must contain R.id.recycler.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Options menu item that carries the loading spinner; null while no menu exists or when the
     * refresh action has been removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that a spinner was requested while refreshItem was null, so the next
     * onCreateOptionsMenu starts it; saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh action; set when the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * Playlist shown in the list. Playlist manager broadcasts replace it wholesale.
     * onServiceConnected swaps in the service's own instance when both represent the same
     * playlist, so screen and service then share one object.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingLoader trackInfoLoader;

    /**
     * Obtained from the binder in onServiceConnected, kept through onStop and dropped in
     * onDestroy; most uses check it for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it when null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained in onCreate; onStart and onStop use it without null checks, so it must be set
     * before them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Visibility the blink runnable applies next to the time view; it flips on each tick.
     */
    private boolean blinkState;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;

    /**
     * Created together with the activity on the main thread, so runnables posted here run on the
     * UI thread; showTrackInfo does its dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Dialog ids for showDialog. onCreateDialog builds each dialog, and onPrepareDialog fills it
     * or starts work for it on every showing.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;
    /**
     * True while the track info dialog is meant to be open; its OK button and cancel clear it, and
     * it is saved and restored with the instance state.
     */
    boolean showingTrackInfo;

    /**
     * Content view of the track info dialog, inflated once in onCreateDialog and refilled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the dialog's description area, captured in onSaveInstanceState and
     * reapplied after the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog; a null or empty value hides that section's heading,
     * divider and text.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
            trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose details are being fetched. It is set before the progress dialog is shown, saved
     * as a parcelable across recreation, and cleared once results are shown or the fetch is
     * cancelled.
     */
    AudioItem pendingTrack;
    /**
     * Running fetch task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * A live stream whose URI equals this value skips the stream query and shows only its playlist
     * data; restored from the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Screen rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored. It is compared with the no_track string to decide whether a stop clears
     * the title.
     */
    private String statusText;

    /**
     * Index from the AutoPlayTrack intent extra on a fresh start; -1 means none, and it is reset
     * to -1 once consumed.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text; for title "Song", album "A", artist empty and year "1999" it gives
     * "Song (A, 1999)". The URI is appended after a space when isRemote() is true, and a
     * track without a title uses its URI alone.
     */
    private String describeTrack(AudioItem audioItem)
    {
        String trackInfo = "";
        // A null item still yields the listening_to template, filled with an empty string.
        if (audioItem == null)
            return getString(R.string.listening_to, trackInfo);

        String title = audioItem.title;
        if (title != null && title.length() > 0) {
            String albumName = audioItem.album;
            String artistName = audioItem.artist;
            String year = audioItem.year;

            boolean hasAlbum = (albumName != null && albumName.length() > 0);
            boolean hasArtist = (artistName != null && artistName.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            // Only the parts present go inside the parentheses, in album, artist, year order.
            // Title "Song" with only artist "B" and year "2001" gives "Song (B, 2001)"; with none
            // of the three the title stays bare.
            if (hasAlbum || hasArtist || hasYear) {
                title += " (";
                if (hasAlbum) {
                    title += albumName;
                    if (hasArtist)
                        title += ", " + artistName;
                    if (hasYear)
                        title += ", " + year;
                }
                else if (hasArtist) {
                    title += artistName;
                    if (hasYear)
                        title += ", " + year;
                }
                else if (hasYear)
                    title += year;
                title += ")";
            }

            // For a remote item the URI follows the text after a space, so "Song" with URI u
            // becomes "Song u"; local items add nothing here.
            String shoutcastInfo = audioItem.uri;
            if (audioItem.isRemote()) {
                if (title.length() > 0)
                    title += " ";
                title += shoutcastInfo;
            }

            trackInfo = title;
        }
        else {
            String trackUri = audioItem.uri;
            if (trackUri != null && trackUri.length() > 0)
                trackInfo = audioItem.uri;
        }

        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Runs a ringtone action for the track at selectedItem once WRITE_EXTERNAL_STORAGE is held.
     * The action code and index are recorded first, so the rationale dialog and
     * onRequestPermissionsResult can both resume the right action for the right track.
     */
    private void saveTrackWithPermission(final int ringtoneType, final int selectedItem)
    {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionType = selectedItem;

        int checkVal = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (checkVal != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the request waits on the explanation dialog: OK
            // asks for the permission, while Cancel, any other button or dismissing abandons it
            // and clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale (this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored action code, which
                                        // onRequestPermissionsResult switches on to pick the
                                        // ringtone kind.
                                        ActivityCompat.requestPermissions(
                                                Radio112560.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        });
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);

            // Returning here leaves the pending pair set; onRequestPermissionsResult performs the
            // action and resets it.
            return;
        }

        // Permission already held: the action code is mapped to its RingtoneManager type, and an
        // unknown code does nothing.
        switch (ringtoneType) {
            case REQUEST_SET_RINGTONE:
                setTrackAsRingtone(selectedItem, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                setTrackAsRingtone(selectedItem, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_ALARM_SOUND:
                setTrackAsRingtone(selectedItem, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // The action has been dispatched, so nothing remains pending.
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Asks Radio112560_PlaylistManager to load the saved playlist JSON file, passing maxCacheTime
     * as the maximum-age extra. onRestart passes 86400000, which is 24 × 60 × 60 × 1000 ms, one
     * day. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxCacheTime)
    {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio112560.PlaylistManager.action.LOAD", null, this, Radio112560_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio112560_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheTime);
        startService(intent);
    }

    /**
     * Ends a fetch by clearing the task and pending track at once, then does the dialog work on
     * the handler. It removes the progress dialog, fills the trackInfo fields from the item and
     * the fetched stream data, and shows the info dialog, which onPrepareDialog then fills from
     * those fields.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info)
    {
        metadataTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);

                    String shoutcastText;
                    String newLine = System.getProperty("line.separator");
                    // Info counts only when non-null and not the TrackInfo2.empty() instance,
                    // compared by reference; otherwise only the item title is shown and the stream
                    // section is hidden.
                    if (info != null && info != TrackInfo2.empty()) {
                        // A fetched song title goes below the item title after a blank line: item
                        // title T and song S give T, two line separators, then S.
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = audioItem.title + newLine + newLine + info.getSongTitle();
                        else
                            trackInfoTitle = audioItem.title;

                        // The stream section is built as lines of status (online when status is
                        // non-zero), current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        shoutcastText = (info.status != 0? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                newLine + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                newLine + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                newLine + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    }

                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are cleared so their sections hide; only title,
                    // stream data and the item's description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // A new result starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Static entry points let code holding a Radio112560 reach the private showTrackInfo and reset
     * the fetch fields on that instance.
     */
    static void showLiveTrackInfo(Radio112560 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio112560 radio) {
        radio.metadataTask = null;
    }

    static void clearPendingTrackInfoItem(Radio112560 radio) {
        radio.pendingTrack = null;
    }

    static void resetTrackInfoScroll(Radio112560 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * False for a null URI or one equal to lastBadHtml; onPrepareDialog uses it to choose between
     * querying a live stream and showing the item alone.
     */
    private boolean isNewHtml(String uri)
    {
        return uri != null && (!uri.equals(lastBadHtml));
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. The
     * cancel listener covers dismissal without a button, such as the back key.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        Dialog alertDialog = builder.create();
        alertDialog.show();
    }

    // Checks that a cached file name refers to an existing file of the cache service
    private boolean isCachedFileAvailable(String fileName)
    {
        // False when the cache service is not bound or the name is null or empty; otherwise the
        // cache service resolves the name to a path and the file is checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Background pass that brings the cache service's per-track state in line with the loaded
     * playlist and the audio service. host must be assigned before execute, since doInBackground
     * reads every input through it; the Boolean result says whether any row changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio112560 host;

        @Override
        protected void onPostExecute(Object object)
        {
            // doInBackground returns a Boolean, so this cast holds; the list is redrawn only on
            // true, with a list and adapter present.
            Boolean result = (Boolean)object;
            if (!isCancelled() && result && host.recycler != null) {
                RecyclerView.Adapter recycAdapter = host.recycler.getAdapter();
                if (recycAdapter != null)
                    recycAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected Object doInBackground(Object[] args)
        {
            // Runs off the UI thread and reads the host's playlist and service fields directly.
            Playlist hostPlaylist = host.playlist;
            boolean listViewNeedsRefreshing = false;
            if (hostPlaylist != null && host.audioCacheService != null) {
                // Synchronize cached state to what was loaded.
                boolean offlineMode = NetworkState.isConnected();
                // Queued downloads are started only when this is true.
                boolean isDownloadAllowed = NetworkState.isDownloadAllowed();

                // With the audio service bound, play states are reconciled too; the else branch
                // below reconciles only cached flags.
                if (host.audioService != null) {
                    boolean matchingPlaylist = host.playlist.isSameAs(host.audioService.getPlaylist());
                    // AudioItem.empty() rather than null lets isSameAs() be called on every
                    // item; when the service plays another playlist, no item here counts as
                    // playing.
                    AudioItem playingItem = matchingPlaylist? host.audioService.getCurrentItem() : AudioItem.empty();
                    int nItems = host.playlist.size();

                    // The loop checks isCancelled() on each step, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < nItems && !isCancelled(); i++) {
                        AudioItem audioItem = host.playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String itemUri = audioItem.uri;
                        boolean isPlayingItem = audioItem.isSameAs(playingItem);

                        // Tracks the cache service does not know are not reconciled here, though
                        // the current item still gets its play state further down.
                        if (host.audioCacheService.hasItem(itemUri)) {
                            CacheItem cacheItem = host.audioCacheService.getCacheItem(itemUri);
                            if (cacheItem.cached) {
                                // A cached track loses its flag unless offlineMode is true and its
                                // file still exists.
                                if (!(offlineMode && host.isCachedFileAvailable(cacheItem.fileName))) {
                                    host.audioCacheService.setItemFlag(itemUri, false);
                                    listViewNeedsRefreshing = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (offlineMode && host.isCachedFileAvailable(cacheItem.fileName))
                                    host.audioCacheService.setItemFlag(itemUri, true);
                                else
                                    host.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);

                                listViewNeedsRefreshing = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued tracks start downloading when downloads are allowed, except
                            // live streams and tracks that are not downloadable, which stay
                            // queued.
                            if (isDownloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    host.audioCacheService.downloadFile(audioItem.uri);
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && !(matchingPlaylist && isPlayingItem)) {
                                host.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                listViewNeedsRefreshing = true;
                            }
                        }

                        // The current item shows STREAMING or PLAYING while the service plays and
                        // PAUSED while it is paused; in any other state continue skips it without
                        // asking for a redraw.
                        if (matchingPlaylist && isPlayingItem) {
                            if (host.audioService.isPlaying())
                                host.audioCacheService.setItemStatus(itemUri, host.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            else if (host.audioService.isPaused())
                                host.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                            else
                                continue;

                            listViewNeedsRefreshing = true;
                        }
                    }
                }
                else {
                    // Without an audio service only the cached flags are reconciled, with the same
                    // rules as above; continue skips tracks whose state needs no change, so they
                    // do not trigger a redraw.
                    int nItems = host.playlist.size();
                    for (int i = 0; i < nItems && !isCancelled(); i++) {
                        AudioItem audioItem = host.playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String itemUri = audioItem.uri;

                        if (host.audioCacheService.hasItem(itemUri)) {
                            CacheItem cacheItem = host.audioCacheService.getCacheItem(itemUri);
                            if (cacheItem.cached) {
                                if (offlineMode && host.isCachedFileAvailable(cacheItem.fileName))
                                    continue;
                                host.audioCacheService.setItemFlag(itemUri, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (offlineMode && host.isCachedFileAvailable(cacheItem.fileName))
                                    host.audioCacheService.setItemFlag(itemUri, true);
                                else
                                    host.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                            }

                            listViewNeedsRefreshing = true;
                        }
                    }
                }
            }
            else if (host.playlist != null) {
                AudioCacheService cacheService = host.audioCacheService;
            }

            // True when any row changed, which tells onPostExecute to redraw the list.
            return listViewNeedsRefreshing;
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Reuses one Toast, so each message replaces the text of the previous one instead of queueing
     * behind it; a null or empty message shows nothing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means no swatch text color, so the toolbar theme's text color is used when the theme
     * attribute resolves; otherwise themeColor keeps its value. The accent is then looked up in
     * the same theme with themeColor passed along. Each control is null-checked before tinting,
     * since the controls layout may be absent.
     */
    private void applyToolbarColors(int swatchTextColor)
    {
        if (swatchTextColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                swatchTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                themeColor = swatchTextColor;
            }
        }
        else {
            themeColor = swatchTextColor;
        }

        toolbarAccent = themeColor;

        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(themeColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(themeColor);
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks run in order, and each failure shows a long toast and stops: external storage
     * mounted, playlist present, valid index, not a live stream, and a phone for the ringtone
     * type. getRingtoneLabel throws IllegalArgumentException for an unknown type, but only the
     * storage and live-stream failure paths call it. On success SetRingtoneService receives the
     * item, the playlist folder and the type.
     */
    private void setTrackAsRingtone(int selectedItem, int ringtoneType)
    {
        if (!isExternalStorageMounted()) {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = playlist.isValidIndex(selectedItem)? playlist.getItem(selectedItem) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            String msg = getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private void setElapsedTime(String elapsedTime)
    {
        // The view is looked up lazily and cached; onStop does not clear this cache, and without a
        // time view the call does nothing.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(elapsedTime);
        }
    }

    /**
     * Connection to AudioService. On connect it refreshes the controls, resumes blinking when this
     * playlist is paused, reconciles the two playlists and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through serviceReference.get(); the result is
            // null-checked below.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Refreshes title, elapsed time and buttons first; this does nothing unless the
            // service plays this activity's playlist.
            updatePlayback();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service takes this playlist with auto-play off, so nothing starts on
                // its own.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Put our playlist in the audio service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    // Keep our local playlist synchronized to the service
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter listAdapter = (PlaylistAdapter) recycler.getAdapter();
                        if (listAdapter != null)
                            listAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // Pending auto-play runs only now that both playlist and service exist; an
                // explicit AutoPlayTrack index wins over playing track 0, and both requests are
                // cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }
    };

    /**
     * Connection to AudioCacheService; on connect it names the cache file in use and preloads this
     * activity's cache data.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Disconnection also drops trackInfoLoader.
            cacheBound = false;
            trackInfoLoader = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio112560_cache.dat");
        }
    };

    /**
     * False when either the service or the playlist is missing; otherwise Playlist.isSameAs
     * decides whether the service is on this activity's playlist.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings()
    {
        // From API 23 on, writing system settings needs the user's grant, which
        // Settings.System.canWrite reports; earlier releases allow it.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M? Settings.System.canWrite(this) : true;
    }

    private boolean isPhoneAvailable()
    {
        // A missing TelephonyManager counts as a phone being present; otherwise only
        // PHONE_TYPE_NONE means there is no phone.
        TelephonyManager telApp = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telApp == null)
            return true;

        return (telApp.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Keeps the given playlist in step with the one held by the audio service
    private void syncPlaylistState(Playlist newPlaylist)
    {
        // Nothing happens without a bound service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both callers set the playlist field to newPlaylist before calling, so this tests
                // the service's playlist against the new one. When it neither matches nor is the
                // same playlist, the service keeps its own and nothing is handed over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // When the service's stored index no longer points at its current item, that
                    // item is searched in the new playlist, first as the same item and then by
                    // URI. For example, a reload that moved the playing track from index 4 to 2
                    // yields 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    // Only a valid index is applied; -1 leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes over the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the playlists match or are the same playlist, or when the service had
            // none. The service then works from newPlaylist with player type 3, the value every
            // playerType assignment in this activity uses.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies AudioService broadcasts to the controls, but only while the service is bound and
     * plays this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);

                // stateString must name a PlaybackState constant; Enum.valueOf throws for anything
                // else, including null.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the now-playing text, switches to the pause button, stops
                    // blinking with the time visible and resets progress to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setElapsedTime("0:00");
                        break;

                    // Paused brings back the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTask != null) {
                            blinkTask.start();
                        }

                        break;

                    case Playing:
                        // updatePlayback restarts the one-second progress timer and refreshes the
                        // title when the title view cache is empty.
                        updatePlayback();

                        updatePlayPauseButtons(true);

                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Stopped:
                        // onStop drops seekBar, so it is looked up again before being reset.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setElapsedTime("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // A stopped track's title is blanked unless the view already shows the
                        // no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }

                // Each state change redraws the rows, so per-track play indicators follow the
                // service.
                RecyclerView.Adapter recycAdapter = recycler.getAdapter();
                if (recycAdapter != null)
                    recycAdapter.notifyDataSetChanged();
            }
            else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar, when present, and the elapsed text both follow the broadcast
                // position; without the extra they show 0.
                int seekPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);

                if (seekBar != null) {
                    seekBar.setProgress(seekPosition);
                    setElapsedTime(TimeFormatter.format(seekPosition));
                }
                else {
                    setElapsedTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Null or empty text shows no_track. Non-empty text becomes an empty title while
                // the service is stopped, unless the title currently reads no_track.
                String title = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");

                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        title = "";
                }
                else
                    title = getString(R.string.no_track);

                setTrackTitle(title);
            }
            else if (!"com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTrackTitle(errorMessage);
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
     * Reacts to results from Radio112560_PlaylistManager; a loaded or expanded playlist replaces
     * the local one and inherits the current shuffle mode and the current repeat mode.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.zalrabex.music90s.radio.Radio112560.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field changes: the new playlist replaces the service's only
                // when the service has none or holds the playlist being replaced.
                boolean keepSync = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager publishes its result through a static holder; null leaves the
                // current playlist in place.
                Playlist newPlaylist = Radio112560_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistState(playlist);
                    refreshPlaylistView();
                    // A freshly loaded playlist is written back through the manager right away.
                    savePlaylist();

                    // Hands the playlist over whenever keepSync held, even when syncPlaylistState
                    // returned early because the service's playlist differed from the new one.
                    if (keepSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Then the controls are refreshed, and blinking resumes if this playlist is
                    // paused in the service.
                    updatePlayback();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            }
            else if ("com.zalrabex.music90s.radio.Radio112560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is built again from the resource arrays.
                expandPlaylist();
            }
            else if ("com.zalrabex.music90s.radio.Radio112560.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean keepSync = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio112560_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistState(playlist);
                    refreshPlaylistView();

                    if (keepSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshSpinner();
            }
            else if (!"com.zalrabex.music90s.radio.Radio112560.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zalrabex.music90s.radio.Radio112560.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED is ignored, and for ERROR only ERROR_EXPANDING has an effect,
                // stopping the spinner; the STATUS extra must name a PlaylistStatus constant or
                // valueOf throws.
                String stringStatus = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");

                if (stringStatus != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stringStatus);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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

    /**
     * statusText is stored before the view is touched, so the text survives in the saved state
     * even while the view is missing.
     */
    private void setTrackTitle(String titleToShow)
    {
        statusText = titleToShow;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(titleToShow);
    }

    /**
     * Progress tick that writes the service position to the seek bar and the elapsed text, or only
     * to the text when there is no seek bar. It reposts itself one second later while the service
     * plays; after playback stops updatePlayback has to start it again. A position of -1 shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setElapsedTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);   // Will be zero
                        setElapsedTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
                else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setElapsedTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        setElapsedTime("0:00");
                    }
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Toggles the time view on each tick, so with blinkState starting false the first tick hides
     * it and the next shows it; the elapsed time flashes between start() and stop() calls, which
     * come from the receivers and the service connection.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public void run()
        {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
     */
    private String getRingtoneLabel(int ringtoneType)
    {
        int label = 0;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                label = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(label);
    }

    /**
     * Name of the analytics event of this activity
     *
     * @return the event name
     */
    private static String getEventName()
    {
        // Lower-casing "Radio" gives the event name "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Builds a dialog on the first showDialog for its id. The info dialog is created once and
     * refilled in onPrepareDialog; the progress dialog is removed after each fetch, so a fresh one
     * is built next time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        AlertDialog.Builder builder;

        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                // OK and cancel both mark the info dialog closed, so it is not restored after
                // recreation.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;

            case GET_TRACK_INFO_DIALOG:
                // Indeterminate progress dialog shown while a fetch runs.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch, forgets the pending
                // track and removes the dialog; with no task running it does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;

                            removeDialog(GET_TRACK_INFO_DIALOG);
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
     * Runs before each showing: the info dialog gets its fields written into the inflated view,
     * and the progress dialog starts the fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Fills only while showingTrackInfo is set and the view exists; each section's
                // heading, divider and text are shown together when its string is non-empty and
                // set to GONE otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title falls back to the track_has_no_title text.
                        String trackTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(trackTitle);
                    }

                    View itemView;

                    TextView artistInfo = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    itemView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (itemView != null)
                            itemView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (artistInfo != null) {
                            artistInfo.setText(trackInfoArtist);
                            artistInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (itemView != null)
                            itemView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (artistInfo != null)
                            artistInfo.setVisibility(View.GONE);
                    }

                    TextView albumInfo = (TextView) trackInfoView.findViewById(R.id.album_text);
                    itemView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (itemView != null)
                            itemView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (albumInfo != null) {
                            albumInfo.setText(trackInfoAlbum);
                            albumInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (itemView != null)
                            itemView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (albumInfo != null)
                            albumInfo.setVisibility(View.GONE);
                    }

                    TextView yearInfo = (TextView) trackInfoView.findViewById(R.id.year_text);
                    itemView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (itemView != null)
                            itemView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (yearInfo != null) {
                            yearInfo.setText(trackInfoYear);
                            yearInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (itemView != null)
                            itemView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (yearInfo != null)
                            yearInfo.setVisibility(View.GONE);
                    }

                    TextView shoutcastInfo = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    itemView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (itemView != null)
                            itemView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (shoutcastInfo != null) {
                            shoutcastInfo.setText(trackInfoShoutcast);
                            shoutcastInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (itemView != null)
                            itemView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (shoutcastInfo != null)
                            shoutcastInfo.setVisibility(View.GONE);
                    }

                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    itemView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (itemView != null)
                            itemView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            // The scroll restore is posted, so it runs after the new description
                            // text has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (itemView != null)
                            itemView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (description != null)
                            description.setVisibility(View.GONE);
                    }
                }
                break;

            case GET_TRACK_INFO_DIALOG:
                // The fetch starts here rather than at showDialog. Every showing of the progress
                // dialog starts its own task, including one after recreation with a restored
                // pendingTrack.
                final AudioItem selectedRadio = pendingTrack;
                // Nothing to fetch: a runnable built with this activity is posted to the handler
                // and preparation stops.
                if (selectedRadio == null) {
                    if (handler != null) {
                        handler.post(new Radio112560$18(this));
                    }
                    return;
                }

                // showTrackInfo() works through the handler so removeDialog() is called first
                if (selectedRadio.type.isLiveStream()) {
                    // Live streams are queried with StreamInfoTask2 unless their URI equals
                    // lastBadHtml, in which case the info dialog shows the item alone with
                    // TrackInfo2.empty().
                    if (isNewHtml(selectedRadio.uri)) {
                        pendingTrack = selectedRadio;   // should be set before calling execute()
                        StreamInfoTask2 streamTask = new StreamInfoTask2(new Radio112560$15(this, selectedRadio));
                        metadataTask = streamTask;
                        streamTask.execute(selectedRadio.uri);
                        return;
                    }

                    showTrackInfo(selectedRadio, TrackInfo2.empty());
                    return;
                }

                pendingTrack = selectedRadio;   // should be set before calling execute()
                // Asset tracks are opened from the app's assets at folder/uri: folder "music" and
                // uri "a.mp3" give "music/a.mp3", and a null or empty folder gives "a.mp3". An
                // IOException from openFd clears the fetch state and posts a runnable with the
                // track.
                if (selectedRadio.isAsset()) {
                    MetadataLoader mpmdLoader = new MetadataLoader(new Radio112560$16(this, selectedRadio));
                    metadataTask = mpmdLoader;
                    try {
                        String mediaUri = selectedRadio.uri;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        String audioAsset = "";
                        if (audioFolder != null && !"".equals(audioFolder))
                            audioAsset += audioFolder + "/";
                        audioAsset += mediaUri;

                        mpmdLoader.execute(Radio112560.this.getAssets().openFd(audioAsset));
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Radio112560$17(this, selectedRadio));
                        }
                    }
                }
                else {
                    // Other tracks are queried with StreamInfoTask, using the same callback type
                    // as the asset path.
                    StreamInfoTask streamTask = new StreamInfoTask(new Radio112560$16(this, selectedRadio));
                    metadataTask = streamTask;
                    streamTask.execute(selectedRadio.uri);
                }
                break;
        }
    }

    /**
     * Play hands the playlist to the service and starts it at the playlist's current index, or 0
     * without a playlist; pause and stop send service actions. Previous and next go to the service
     * when it plays this playlist, and otherwise only move the local selection and redraw the
     * list.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                    startService(startIntent);

                    getEventName();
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
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter recycAdapter = recycler.getAdapter();
                    if (recycAdapter != null)
                        recycAdapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter recycAdapter = recycler.getAdapter();
                    if (recycAdapter != null)
                        recycAdapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);

                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (repeatMode) {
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

    /**
     * Context menu items carry the playlist position as their item id and the action as their
     * group; an item id of -1 goes straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        Intent intent;
        int menuId = menuItem.getItemId();
        if (menuId != -1) {
            int selectedItem = menuId;
            int group = menuItem.getGroupId();
            switch (group) {
                case 1:
                    // Groups 1 to 3 need the system write-settings grant first. Once it is held
                    // they continue to the storage permission check in saveTrackWithPermission;
                    // otherwise the settings screen is requested and onActivityResult resumes the
                    // action.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(REQUEST_SET_RINGTONE, selectedItem);
                        }
                        else
                            requestWriteSettings(REQUEST_SET_RINGTONE, selectedItem);
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(REQUEST_SET_NOTIFICATION_SOUND, selectedItem);
                        }
                        else
                            requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND, selectedItem);
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(REQUEST_SET_ALARM_SOUND, selectedItem);
                        }
                        else
                            requestWriteSettings(REQUEST_SET_ALARM_SOUND, selectedItem);
                    }
                    break;

                case 4:
                    if (shareAllowed) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem trackToShare = playlist.getItem(selectedItem);
                            if (trackToShare != null) {
                                String trackInfo = describeTrack(trackToShare);
                                // An empty description falls back to the station name in the
                                // listening_to template.
                                trackInfo = trackInfo.length() > 0 ? trackInfo : getString(R.string.listening_to, StationNames.getName(this, stationId));

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedItem);
                        if (audioItem != null) {
                            // pendingTrack must be set before showDialog, because onPrepareDialog
                            // starts the fetch from it; this case returns true directly.
                            pendingTrack = audioItem;
                            showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                    return true;

                default: {
                    intent = null;
                    boolean invalidateList = false;
                    switch (group) {
                        case 11: {
                            if (playlist != null) {
                                AudioItem trackToCache = playlist.getItem(selectedItem);
                                if (trackToCache != null && trackToCache.isDownloadable() && !trackToCache.type.isLiveStream()) {
                                    // A fresh request code per download keeps each play
                                    // PendingIntent distinct, since PendingIntents whose intents
                                    // differ only in extras would otherwise be treated as the same
                                    // one.
                                    int requestCode = IdGenerator.nextId();
                                    Playlist currentPlaylist = playlist;
                                    String trackTitle = trackToCache.title;
                                    // Group 11 downloads and then plays. This intent, wrapped as a
                                    // PendingIntent, carries the track index, player type,
                                    // playlist id, manager action prefix and title. It also
                                    // carries a nested PendingIntent that reloads the saved
                                    // playlist file, and it goes to the cache service with the
                                    // download request.
                                    Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", selectedItem);
                                    playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                                    if (currentPlaylist != null)
                                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                                    playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio112560_PlaylistManager.getActionPrefix());
                                    if (trackTitle != null && !trackTitle.isEmpty())
                                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", trackTitle);
                                    Intent loadIntent = Radio112560_PlaylistManager.createLoadIntent(this, "Radio112560_playlist.json");
                                    playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (pendingIntent != null) {
                                        // With the cache service bound the download is requested
                                        // directly; otherwise a DOWNLOAD intent starts the service
                                        // with the same autoplay PendingIntent.
                                        if (audioCacheService != null)
                                            audioCacheService.download(trackToCache.uri, false, true, pendingIntent);
                                        else {
                                            intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", trackToCache.uri);
                                            intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                                            intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(intent);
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

                        case 12: {
                            if (playlist != null) {
                                AudioItem trackToCache = playlist.getItem(selectedItem);
                                // Group 12 downloads without playing; live streams and tracks that
                                // are not downloadable are skipped.
                                if (trackToCache != null && trackToCache.isDownloadable()) {
                                    if (!trackToCache.type.isLiveStream()) {
                                        if (audioCacheService == null) {
                                            intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", trackToCache.uri);
                                            intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                                            startService(intent);
                                        } else
                                            audioCacheService.downloadFile(trackToCache.uri);
                                    }
                                }
                            }
                            break;
                        }

                        case 13: {
                            // Group 13 cancels a download, but only through a bound cache service.
                            if (playlist != null && audioCacheService != null) {
                                AudioItem trackToCache = playlist.getItem(selectedItem);
                                if (trackToCache != null) {
                                    audioCacheService.cancelDownload(trackToCache.uri);
                                }
                            }
                            break;
                        }

                        // Groups 14 and 15 both play the selected track.
                        case 14:
                        case 15:
                            playTrack(selectedItem);

                            getEventName();
                            getActivityTitleForAnalytics();
                            break;

                        case 16:
                            // Groups 16 and 17 pause or stop only when the selected track is the
                            // current track and the service holds this same playlist.
                            if (audioService != null && playlist != null) {
                                boolean matchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                                if (matchingPlaylist && playlist.isCurrentIndex(selectedItem)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);

                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                }
                            }
                            break;

                        case 17:
                            if (audioService != null && playlist != null) {
                                boolean matchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                                if (matchingPlaylist && playlist.isCurrentIndex(selectedItem)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);

                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                }
                            }
                            break;

                        // Removing the cache entry of the playing track stops playback first; in
                        // both paths the item's cached size is set to 0 and the list is redrawn.
                        case 18:        // Remove Cache
                            if (audioService != null && playlist != null) {
                                boolean matchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                                if (matchingPlaylist && playlist.isCurrentIndex(selectedItem)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    audioService.stopPlayback();

                                    if (audioCacheService != null)
                                        audioCacheService.setItemSize(playlist.getUri(selectedItem), 0);

                                    invalidateList = true;
                                }
                                else if (audioCacheService != null) {
                                    audioCacheService.setItemSize(playlist.getUri(selectedItem), 0);
                                    invalidateList = true;
                                }

                                if (invalidateList) {
                                    RecyclerView.Adapter recycAdapter = recycler.getAdapter();
                                    if (recycAdapter != null)
                                        recycAdapter.notifyDataSetChanged();
                                }
                            }
                            break;

                        case 19: // Remove File
                            // Deletes the cached file through the bound service, or by starting
                            // the service with a DELETE intent.
                            if (playlist != null) {
                                AudioItem trackToCache = playlist.getItem(selectedItem);
                                if (trackToCache != null) {
                                    if (audioCacheService == null) {
                                        intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", trackToCache.uri);
                                        startService(intent);
                                    } else
                                        audioCacheService.deleteCachedFile(trackToCache.uri);
                                }
                            }
                            break;

                        default:
                            return super.onContextItemSelected(menuItem);
                    }
                    break;
                }
            }

            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onTrackClick(int position)
    {
        // Negative positions are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean isParentReachable()
    {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio112560_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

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

    /**
     * One helper shared by every instance of this activity.
     */
    private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the write-settings screen: with the grant now held, a pending ringtone action
        // resumes and may still need the storage permission; without it the pending pair is
        // dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1)
                    saveTrackWithPermission(pendingPermissionRequest, pendingPermissionType);
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private SharedPreferences getAppPreferences()
    {
        // Private preferences file in which the chosen shuffle and repeat modes are stored as enum
        // names.
        return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the local and the service's playlist, which may be one object, and
     * persists it synchronously with commit. It shows a toast only when a message is given; the
     * options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The service gets the repeat mode through its own setter and the local playlist through
        // its field, then the choice is stored.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Shuffle mode by precedence: the local playlist's, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private void restoreScrollPosition()
    {
        // Uses this activity's own preferences file from getPreferences and scrolls to the saved
        // first row, or to 0 when none was saved.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition()
    {
        if (layoutManager != null) {
            // Get the index of the screen's first visible list item position.
            int logicalIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list, and is stored as 0.
            if (logicalIndex == -1)
                logicalIndex = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", logicalIndex);
                    // Player state and current track are stored next to the scroll position when a
                    // playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Selects the track locally first. Then, when the adapter has an item at that index and the
     * service is known, it hands the playlist to the service and sends a play intent for the
     * index.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);     // Tells the PlaylistAdapter we want our track highlighted

        PlaylistAdapter listAdapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem mediaInfo = listAdapter != null? (AudioItem) listAdapter.getItem(trackIndex) : null;

        if (mediaInfo != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent =  new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes updatePlayback read the service's now-playing
            // text again, since it sets the title only while this field is null.
            trackTitleView = null;

            // Binds & starts AudioService
            if (!serviceBound) {
                // Not yet bound: bind with the same play intent and return; onServiceConnected
                // calls updatePlayback once the connection arrives.
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlayback();
        }
    }

    /**
     * REQUEST_WRITE_SETTINGS tags the settings screen result. The REQUEST_SET_* values serve both
     * as ringtone action codes and as permission request codes read back in
     * onRequestPermissionsResult.
     */
    static final int REQUEST_WRITE_SETTINGS = 50;
    static final int REQUEST_SET_RINGTONE = 1;
    static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Explains the need, then opens the system screen where the user can grant write-settings
     * access to this app's package. The pending pair set first is picked up in onActivityResult,
     * and any way out of the dialog other than OK clears it.
     */
    private void requestWriteSettings(final int requestCode, final int selectedItem)
    {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = selectedItem;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    /**
     * Share stays as an always-shown toolbar action when shareOnToolbar is set and is removed
     * otherwise. Refresh is kept only when needRefreshAction is set, and a spinner requested while
     * the menu did not exist starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareOnToolbar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshSpinner();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * With the menu item present the spinner starts at once by expanding its action view;
     * otherwise refreshSpinning records the request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner()
    {
        if (refreshItem != null) {
            refreshSpinning = false;

            MenuItemCompat.expandActionView(refreshItem);
        }
        else {
            // Show the progress icon whenever the menu is created whilst we're loading.
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpinner()
    {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        // Do not show the progress icon if recreating menu after loading has finished.
        refreshSpinning = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A request to show the pause button counts only while the service plays this activity's
     * playlist, so another playlist playing leaves the play button visible; the two buttons get
     * opposite visibility.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (isPlaying)
            isPlaying = isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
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
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // Entries are added with the action as group and the row position as item id, matching the
        // groups onContextItemSelected switches on. The track info entry needs a non-null item,
        // and the ringtone entry also needs a phone.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // can't be set as ringtone on devices without phone
            if (ringtoneAllowed && isPhoneAvailable())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    private void savePlaylist()
    {
        // The playlist goes into the manager's static holder before the SAVE intent starts, since
        // the intent carries only the file name.
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio112560.PlaylistManager.action.SAVE", null, this, Radio112560_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio112560_playlist.json");
        Radio112560_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use with this activity as all three listeners, or gives the
     * existing adapter the current playlist. It then restores the saved scroll position and runs
     * any pending auto-play.
     */
    private void refreshPlaylistView()
    {
        if (recycler == null)
            return;

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio112560));
        }
        else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) recycler.getAdapter();
            if (listAdapter != null)
                listAdapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so the track plays when the service is stopped, or
                // when it is paused on a different playlist. This playlist paused, or anything
                // playing, leaves playback untouched, and the index is dropped either way.
                if (audioService.isStopped() || audioService.isPaused() && !matchingPlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else {
                // Without a pending request this returns; autoPlayPending is cleared below only
                // when playlist and service exist.
                if (!autoPlayPending)
                    return;

                boolean matchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matchingPlaylist)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saves the list position each time the screen leaves the foreground.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        // Stops any running fetch and drops the pending track and the service reference before the
        // activity goes away.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // AdManager fills the content ad slot again after a delayed load.
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Brings the controls up to date only while the service plays this activity's playlist. It
     * updates the title when the view cache is empty, plus the elapsed time, the progress timer
     * and the play/pause buttons.
     */
    private void updatePlayback()
    {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int playPos = audioService.getPosition();
                setElapsedTime(playPos != -1 ? TimeFormatter.format(playPos) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing before posting keeps at most one pending progress tick on the time
                    // view.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setElapsedTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes are the REQUEST_SET_* values used in saveTrackWithPermission, and a grant
        // runs the action for the stored track index. An unknown code goes to the superclass, and
        // the pending pair is cleared afterwards in every case.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Repeat items count as handled only with a playlist; shuffle items are never marked
        // handled, so the superclass also sees them.
        boolean handled = false    ;

        switch (item.getItemId()) {
            default:
                break;

            case R.id.repeat_mode_all:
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

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                // The share text prefers the service's now-playing text, unless it is no_track,
                // followed by the URI of a remote current item. Next comes the description of the
                // playlist's current track, and last the station name.
                String trackInfo = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (trackInfo.length() > 0)
                            trackInfo += " ";
                        trackInfo += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackInfo = describeTrack(playlist.getCurrentItem());
                }

                // For example, an active service with empty now-playing text and a local current
                // item leaves trackInfo empty, so the station name is shared.
                trackInfo = trackInfo.length() > 0 ? trackInfo : getString(R.string.listening_to, StationNames.getName(this, stationId));
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int titleColor)
    {
        // -1 means no swatch, so the bar colors stay unchanged; titleColor is still applied, and
        // -1 there makes applyToolbarColors use the theme text color.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;

            // Also set the Media Control toolbar color accordingly
            LinearLayout mediaToolbar = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaToolbar != null) {
                mediaToolbar.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(titleColor);
    }

    @Override
    public void onStart()
    {
        // Binds the audio service unless it is already bound or binding; BIND_AUTO_CREATE creates
        // it when needed. Any receiver not yet registered is registered, and the controls are
        // refreshed with whatever audioService is held; on the first start that is null and the
        // refresh waits for onServiceConnected.
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // Bind to AudioService
            serviceBinding = true;
            Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.Radio112560.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio112560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio112560.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalrabex.music90s.radio.Radio112560.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalrabex.music90s.radio.Radio112560.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver= new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updatePlayback();
    }

    @Override
    public void onStop()
    {
        // Undoes onStart: saves an expandable playlist unless the manager is busy saving or
        // expanding, cancels the cache pass, unbinds and unregisters every receiver. It also stops
        // the progress timer and spinner and drops the cached title view and seek bar.
        super.onStop();

        if (playlistExpandable) {
            if (! Radio112560_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Clean up view references
        trackTitleView = null;
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressUpdater);
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On returning, an expanded playlist is expanded again and a saved one reloaded with the
        // one-day limit; other manager states do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus expandableStatus = Radio112560_PlaylistManager.getStatus(this);
            if (expandableStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (expandableStatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    /**
     * Puts a skeleton playlist built by the expander into the manager's static holder, then sends
     * the resource array ids with the EXPAND action and asks for a save afterwards. The result
     * returns as PLAYLIST_EXPANDED or ERROR, and the spinner runs until then. Repeat is set to OFF
     * here, but the receiver puts back the previous playlist's repeat mode.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.zalrabex.music90s.radio.Radio112560.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio112560_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio112560/radio_playlist_406541_432666_112560";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio112560_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112560_track_files);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112560_track_titles);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112560_track_descriptions);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112560_track_types);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio112560_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Saves the fetch in progress, the track info fields and the dialog's current scroll
        // offset, the spinner and refresh flags, expandability and the title text; onCreate reads
        // the same keys.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order matters: broadcastManager is set before onStart uses it, the controls are inflated
        // before the buttons are looked up, and recycler gets its layout manager before any
        // playlist is shown.
        super.onCreate(savedInstanceState);

        // Get local LocalBroadcastManager singleton
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio112560_activity_title);

        // Initialize music controls
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);

            // With View.NO_ID the inflated root keeps the id given in its own layout.
            musicControls.setInflatedId(View.NO_ID);
            View audioControls = musicControls.inflate();
            if (audioControls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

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

        // Initialize playlist controls
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        // -1 means no station was set, so the default station index is taken.
        if (stationId == -1)
            stationId = StationNames.getDefaultIndex(this);

        boolean orientationChanging = false;
        // Restores the state written by onSaveInstanceState; a saved fetch in progress sets
        // orientationChanging, which changes the age passed when loading the playlist below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // GettingTrackInfo trumps ShowingTrackInfo
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
                orientationChanging = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent clientIntent = getIntent();
        // AutoPlayTrack is read only on a fresh start, so recreation does not replay it.
        if (clientIntent != null && savedInstanceState == null) {
            autoPlayTrack = clientIntent.getIntExtra("AutoPlayTrack", -1);
            clientIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file, with age
        // 0 instead of one day while track info is being fetched or shown. Otherwise the playlist
        // is built directly from the resource arrays and shown at once.
        if (!Radio112560_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio112560_track_types,
                    R.array.Radio112560_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(orientationChanging || showingTrackInfo? 0 : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio112560/radio_playlist_406541_432666_112560";
                Playlist.PlaylistExpander rawPlaylist = expander.addTracks(this, R.array.Radio112560_track_files,
                        R.array.Radio112560_track_titles, R.array.Radio112560_track_descriptions,
                        R.array.Radio112560_track_types);
                rawPlaylist.expandMode = Playlist.ExpandMode.AUTOMATIC;
                rawPlaylist.shuffleMode = getPlaylistMode();
                rawPlaylist.repeatMode = Playlist.RepeatMode.OFF;
                rawPlaylist.ownerClassName = getClass().getName();

                playlist = rawPlaylist.build();
                refreshPlaylistView();
            }
        }
        else {
            // Manager busy: its broadcast delivers the playlist later. Only the refresh flags are
            // recomputed on a fresh start, and a spinner starts if it is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio112560_track_types,
                        R.array.Radio112560_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio112560_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Capture volume button presses
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 lets the toolbar theme supply the control colors until a swatch arrives.
        applyToolbarColors(-1);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration instance is being retained; onPause resets the flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {

    }
}
