/*
 * Shows one radio station's track list in a RecyclerView and drives playback through a bound
 * AudioService, with a Radio77455_PlaylistManager service building, loading and saving the
 * playlist. When the track arrays are expandable, onCreate asks the manager to load the saved
 * playlist file, and PlaylistManagerReceiver swaps in the result and hands it to the audio
 * service. Otherwise the playlist is built directly from the array resources. Playback changes
 * come back as local broadcasts to AudioServiceReceiver, which updates the title, time, seek bar,
 * play/pause buttons and list rows. A long press on a row offers track info, sharing, cache
 * actions and setting a ringtone, notification or alarm sound; the sound path passes through the
 * write-settings and storage permission steps, keeping the pending request in
 * pendingPermissionType and pendingPermissionTrack. onStart binds the service and registers the
 * receivers, and onStop saves the playlist and releases both.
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
 * The activity is its own click listener for the playback buttons, and its own track-click and
 * context-menu listener for PlaylistAdapter: refreshPlaylistView passes this in all three roles.
 */
public class Radio77455 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.TrackClickListener,
                   PlaylistAdapter.ContextMenuListener {
    /**
     * The track list. Its adapter is a PlaylistAdapter created on the first refreshPlaylistView
     * call. Many methods call playlistView.getAdapter() without a null check, so they rely on
     * onCreate having found the view.
     */
    protected  RecyclerView                     playlistView;
    protected  LinearLayoutManager              layoutManager;

    private    static boolean                   enabledFlag                        = true;
    /**
     * Static, so every instance of this activity shares it; isParentReachable asks it whether the
     * parent is reachable under the key "material".
     */
    private    static AndromoActivity.ActivityHelper navigationState = new AndromoActivity.ActivityHelper();

    /**
     * Stays -1 until onCreate replaces it with StationNames.getDefaultIndex. Its only use is the
     * share fallback text naming the station.
     */
    int                                         stationId                          = -1;

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77455_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Lower-cases the literal before adding the suffix, so the result is always "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isParentReachable() {
        return navigationState.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

// Implementation of PlaylistAdapter.TrackClickListener interface

    /**
     * Called by the {@link PlaylistAdapter} when a list item is clicked.
     *
     * @param position the index of the item within the data set adapted by {@link PlaylistAdapter}.
     */
    @Override
    public final void onTrackClick(int position) {
        // Ignores a negative position, which the adapter may report when it has no valid row.
        // Otherwise playTrack moves the playlist to that index and asks the service to play it.
        if (position < 0) { return; }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

// Implementation of PlaylistAdapter.ContextMenuListener interface

    /**
     * Called by the {@link PlaylistAdapter} when a list item is long-clicked and its context menu needs to be created.
     *
     * @param menu     The context menu that is being built
     * @param position The position of the menu item to be displayed
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // With no playlist, or a position outside it, no items are added and the long press builds
        // an empty menu.
        if ((playlist == null) || !playlist.isValidIndex(position)) { return; }

        AudioItem item = playlist.getItem(position);

        // Each item's group ID names the action (6 track info, 1 ringtone, 2 notification sound, 3
        // alarm, 4 share), and its item ID carries the list position, which onContextItemSelected
        // reads back. For example, a long press on row 5 with sharing enabled adds an item with
        // group 4 and ID 5.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The three sound flags start false and shareEnabled starts true, and nothing here changes
        // them after declaration, so with these values only the track-info and share items appear.
        if (ringtoneEnabled && hasPhoneHardware()) { menu.add(1, position, 0, R.string.audio_context_menu_ringtone); }
        if (notificationSoundEnabled)              { menu.add(2, position, 0, R.string.audio_context_menu_notification_sound); }
        if (alarmSoundEnabled)                     { menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound); }
        if (shareEnabled)                          { menu.add(4, position, 0, R.string.audio_context_menu_share); }
    }

// End of implementation of PlaylistAdapter.ContextMenuListener interface

    /**
     * Called by the activity when an item in the context menu is selected
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID is the row position set in onCreateTrackContextMenu. An ID of -1 belongs to
        // a menu item this class did not build with a position, so the superclass handles it.
        int position = item.getItemId();

        if (position == -1) { return super.onContextItemSelected(item); }

        // The group ID selects the action. Groups 11 to 19 handle cache and transport items that
        // carry a row position the same way.
        switch (item.getGroupId()) {
            // Setting a system sound needs the write-settings permission first. When it is
            // missing, requestSettingsPermission asks the user, and onActivityResult later resumes
            // through saveSoundWithPermission with the stored type and position.
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    // The type numbers 1, 2 and 3 are reused as the storage-permission request
                    // codes, which onRequestPermissionsResult maps back to the ringtone,
                    // notification and alarm types.
                    if (canWriteSettings()) { saveSoundWithPermission(1, position); }
                    else                    { requestSettingsPermission(1, position); }
                }
                break;

            case 2: // Notification sound
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) { saveSoundWithPermission(2, position); }
                    else                    { requestSettingsPermission(2, position); }
                }
                break;

            case 3: // Alarm clock
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) { saveSoundWithPermission(3, position); }
                    else                    { requestSettingsPermission(3, position); }
                }
                break;

            case 4: // Share
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            // describeTrack always returns the formatted listening_to string, so
                            // this fallback to the station name applies only when that formatted
                            // result is empty.
                            String shareText = describeTrack(audioItem);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }

                            // A plain-text ACTION_SEND. It starts only when an item was found; the
                            // two toasts cover a missing playlist or a missing item.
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
                break;

            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        // Get track info and display it
                        pendingAudioItem = audioItem;
                        // pendingAudioItem must be set before showDialog, because onPrepareDialog
                        // for DIALOG_PROGRESS reads it to decide which metadata fetch to start.
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;

            case 11: { // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    // Download-and-play applies only to remote items that are not live streams,
                    // since a live stream has no finite file to cache.
                    if ((audioItem != null) && audioItem.isRemote() && ! audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator. With
                        // flags 0, the platform returns an existing PendingIntent whose intent
                        // matches, so reusing a code could keep stale extras.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // This PLAY intent is not sent now. It is wrapped in a PendingIntent that
                        // the cache service fires once the download finishes, carrying the track
                        // index, player type 3, the playlist ID and the manager prefix.
                        Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, position);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 3);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio77455_PlaylistManager.getActionPrefix());

                        if ((title != null) && ! title.isEmpty()) {
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
                        }

                        // A second PendingIntent asks the playlist manager to load
                        // PLAYLIST_FILENAME, so the service can rebuild the playlist on its own
                        // when it handles the PLAY.
                        Intent loadIntent = Radio77455_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingPlayIntent != null) {
                            // When the cache service is bound it is called directly. Otherwise an
                            // ACTION_CACHE_DOWNLOAD intent with autoplay true and the pending play
                            // intent starts AudioCacheService with the same request.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            // A null PendingIntent from getService means no download is requested,
                            // and the user is told the audio service could not start.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: { // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    // Same eligibility as download-and-play, but with autoplay false, so the file
                    // is only cached.
                    if ((audioItem != null) && audioItem.isRemote() && ! audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            }

            case 13: { // Clear from cache
                // Unlike delete (group 19), this needs a bound cache service and has no intent
                // fallback; without the binding nothing happens.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case 14:
            case 15: {
                // Groups 14 and 15 both behave like tapping the row.
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16: {
                if ((audioService != null) && (playlist != null)) {
                    // Pause acts only when the service holds this same playlist and the row is its
                    // current track. Pausing from another row's menu does nothing.
                    boolean isPlayingThisTrack = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));

                    if (isPlayingThisTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }

                break;
            }

            case 17: {
                if ((audioService != null) && (playlist != null)) {
                    // Stop follows the same rule as pause: it acts only on the track the service
                    // is currently playing from this playlist.
                    boolean isPlayingThisTrack = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));

                    if (isPlayingThisTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }

                break;
            }

            // Stops this track directly on the service when it is the one playing, and in either
            // case resets the cached size to 0 if the cache service is bound. The list is redrawn
            // only when something changed; with the track not playing and no cache binding,
            // nothing happens.
            case 18: {
                boolean refreshList = false;

                if ((audioService != null) && (playlist != null)) {
                    boolean isPlayingThisTrack = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));

                    if (isPlayingThisTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) { audioCacheService.setItemSize(playlist.getUri(position), 0); }

                        refreshList = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                            refreshList = true;
                        }
                    }

                    if (refreshList) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            // Deletes the cached file for the row. When the cache service is not bound, a DELETE
            // action intent starts it with the URI instead.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }

                break;
            }

            default:
                // Unknown groups go to the superclass, which decides the return value. Every
                // handled group falls through to return true.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Stores the type and position first so they survive the asynchronous permission prompts. If
     * storage permission is missing, it either explains and asks, or asks directly. If the
     * permission is held, it applies the sound at once and clears the pending values. Type 1 maps
     * to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other type only clears the
     * pending values.
     */
    private void saveSoundWithPermission(int type, int position) {
        pendingPermissionType  = type;
        pendingPermissionTrack = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Ask if the user wants to allow the permission

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog is shown when the platform says the user should get an
                // explanation. OK requests the permission using the stored type as the request
                // code; Cancel or Back clears both pending fields.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        (dialog, which) -> {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio77455.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType  = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                            }
                        },
                        dialog -> {
                            pendingPermissionType  = -1;
                            pendingPermissionTrack = -1;
                        });
            } else {
                // The type doubles as the request code, so 1, 2 or 3 comes back to
                // onRequestPermissionsResult as the matching PERMISSION_CODE constant.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtoneForTrack(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneForTrack(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneForTrack(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Reset pending permission grant info
            pendingPermissionType  = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks whether to open the system screen for modifying settings. OK launches
     * ACTION_MANAGE_WRITE_SETTINGS for this package with request code
     * PERMISSION_CODE_WRITE_SETTINGS, and the outcome is checked in onActivityResult. Cancel or
     * Back clears the pending request.
     */
    private void requestSettingsPermission(int type, int position) {
        pendingPermissionType  = type;
        pendingPermissionTrack = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                (dialog, which) -> {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI is a fixed string, so it must match the application
                            // ID for the settings screen to open on this app.
                            permissionIntent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                            startActivityForResult(permissionIntent, PERMISSION_CODE_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType  = -1;
                            pendingPermissionTrack = -1;
                            break;
                    }
                },
                dialog -> {
                    pendingPermissionType  = -1;
                    pendingPermissionTrack = -1;
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 correspond to the ringtone, notification and alarm types passed
        // in saveSoundWithPermission. The sound is set for pendingPermissionTrack only when the
        // first result is a grant.
        switch (requestCode) {
            case PERMISSION_CODE_WRITE_EXTERNAL_STORAGE: {
                // If the request is cancelled, the result arrays are empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Create the ringtone
                    setRingtoneForTrack(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_CODE_WRITE_EXTERNAL_STORAGE_NOTIF: {
                // If the request is cancelled, the result arrays are empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Create the notification sound
                    setRingtoneForTrack(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSION_CODE_WRITE_EXTERNAL_STORAGE_ALARM: {
                // If the request is cancelled, the result arrays are empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Create the alarm sound
                    setRingtoneForTrack(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                // Codes this class did not issue go to the superclass. The pending fields below
                // are still cleared for every code.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset pending permission grant info
        pendingPermissionType  = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Based on request code
        switch (requestCode)
        {
            // The resultCode is ignored and the permission is queried again, because the settings
            // screen does not report a grant. For example, choosing Alarm on row 4 without
            // permission stores type 3 and track 4; after the user grants it and returns,
            // saveSoundWithPermission(3, 4) runs and may now ask for storage permission.
            case PERMISSION_CODE_WRITE_SETTINGS: {
                // If the user returns here from the screen
                // where we asked to give permission to modify system settings...
                if (canWriteSettings()) {
                    // If there's a pending permission grant
                    if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                        saveSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    // Reset pending permission grant info
                    pendingPermissionType  = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            }
        }

        // Call up to parent
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Before API 23 (M), the write-settings permission is granted at install, so there is
        // nothing to check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { return Settings.System.canWrite(this); }

        return true;
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml; a null URI returns false. The
     * progress dialog uses it to skip the stream lookup for a live stream whose URI equals
     * lastBadHtml.
     */
    private boolean differsFromLastBadHtml(String uri) {
        if ((uri != null) && ! uri.equals(lastBadHtml)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty, then appends the
     * URI for remote items, and wraps the result in the listening_to string. For example, title
     * "Song", album "A", no artist, year "1995" and a remote URI u give "Song (A, 1995) u". With
     * an empty title only the URI is used, and a null item still returns listening_to with an
     * empty description.
     */
    private String describeTrack(AudioItem audioItem) {
        String description = "";

        if (audioItem != null) {
            if ((audioItem.title != null) && (audioItem.title.length() > 0)) {
                description = audioItem.title;

                boolean hasAlbum  = ((audioItem.album != null) && (audioItem.album.length() > 0));
                boolean hasArtist = ((audioItem.artist != null) && (audioItem.artist.length() > 0));
                boolean hasYear   = ((audioItem.year != null) && (audioItem.year.length() > 0));

                // The parentheses appear only when at least one of album, artist or year is
                // present, and the commas separate the present parts in that fixed order.
                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";

                    if (hasAlbum) {
                        description += audioItem.album;
                        if (hasArtist) { description += ", " + audioItem.artist; }
                        if (hasYear)   { description += ", " + audioItem.year; }
                    } else if (hasArtist) {
                        description += audioItem.artist;
                        if (hasYear)   { description += ", " + audioItem.year; }
                    } else {
                        if (hasYear) { description += audioItem.year; }
                    }

                    description += ")";
                }

                // Only remote items get their URI appended after a space; local items are
                // described by their metadata alone.
                if (audioItem.isRemote()) {
                    if (description.length() > 0) { description += " "; }
                    description += audioItem.uri;
                }
            } else {
                if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                    description = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    private static boolean isExternalStorageMounted() {
        // Get the external storage state
        String state = Environment.getExternalStorageState();

        // Compares the external storage state with MEDIA_MOUNTED, so a read-only mount also
        // returns false.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks, in order: storage is mounted, a playlist exists, the index is valid, the item is not
     * a live stream, and, for a ringtone, phone hardware exists. Each failure shows its own toast.
     * On success the work is handed to SetRingtoneService with the item, the playlist folder and
     * the ringtone type.
     */
    private void setRingtoneForTrack(int trackNo, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem mp3 = (playlist.isValidIndex(trackNo) ? playlist.getItem(trackNo) : null);

                if (mp3 != null) {
                    // A live stream has no file to copy, so it cannot become a sound; the toast
                    // names the requested sound type.
                    if (mp3.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A ringtone can only be set on a device with phone hardware
                    if (! hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", mp3);
                    intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasPhoneHardware() {
        // A null TelephonyManager counts as having phone hardware. The result is false only when
        // the reported phone type is PHONE_TYPE_NONE.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private String getRingtoneTypeLabel(int type) {
        // Callers pass only the three RingtoneManager constants; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

// Constants

    // Dialog IDs
    private static final int DIALOG_TRACK_INFO                     = 2;
    /**
     * The IDs handled by onCreateDialog and onPrepareDialog. DIALOG_PROGRESS is shown first, and
     * its completion replaces it with DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_PROGRESS                       = 3;

    // Permission request codes
    private static final int PERMISSION_CODE_WRITE_SETTINGS                 = 50;
    /**
     * Codes 1 to 3 equal the sound type numbers, which lets saveSoundWithPermission pass the type
     * straight through as the request code. Code 50 is used only for the settings activity result.
     */
    private static final int PERMISSION_CODE_WRITE_EXTERNAL_STORAGE         = 1;
    private static final int PERMISSION_CODE_WRITE_EXTERNAL_STORAGE_NOTIF   = 2;
    private static final int PERMISSION_CODE_WRITE_EXTERNAL_STORAGE_ALARM   = 3;

    /**
     * The file name handed to the playlist manager for LOAD, SAVE and EXPAND, so all three read
     * and write the same file.
     */
    private static final String PLAYLIST_FILENAME          = "Radio77455_playlist.json";
    /**
     * Assigned to PlaylistExpander.path both when building the playlist from resources and before
     * an expand.
     */
    private static final String PLAYLIST_PATH              = "Radio77455/radio_playlist_406541_432666_77455";

    private static final String PARAM_FILENAME             = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME";

    /**
     * The extra keys and the action are shared with AudioService and AudioCacheService, so both
     * sides must spell them identically.
     */
    private static final String EXTRA_TRACK_INDEX          = "com.zalrabex.music90s.radio.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE          = "com.zalrabex.music90s.radio.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI             = "com.zalrabex.music90s.radio.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY             = "com.zalrabex.music90s.radio.extra.AUTOPLAY";
    private static final String ACTION_CACHE_DOWNLOAD      = "com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD";

    /**
     * Actions the audio service broadcasts. onStart registers AudioServiceReceiver for all five.
     */
    private static final String BROADCAST_AUDIO_STATE_CHANGED       = "com.zalrabex.music90s.radio.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED  = "com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_AUDIO_POSITION_CHANGED    = "com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED             = "com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR                     = "com.zalrabex.music90s.radio.broadcast.ERROR";

    /**
     * Actions SetRingtoneService broadcasts, which SetRingtoneReceiver listens for.
     */
    private static final String ACTION_RINGTONE_SET        = "com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR      = "com.zalrabex.music90s.radio.SetRingtoneService.ERROR";

    /**
     * Actions the playlist manager broadcasts, which PlaylistManagerReceiver dispatches on.
     */
    private static final String BROADCAST_PLAYLIST_LOADED     = "com.zalrabex.music90s.radio.Radio77455.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zalrabex.music90s.radio.Radio77455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED      = "com.zalrabex.music90s.radio.Radio77455.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED   = "com.zalrabex.music90s.radio.Radio77455.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR      = "com.zalrabex.music90s.radio.Radio77455.PlaylistManager.broadcast.ERROR";

    /**
     * Bundle key for refreshNeeded, written in onSaveInstanceState and read in onCreate.
     */
    private static final String BUNDLE_REFRESH_NEEDED = "NeedRefreshAction";

// Instance variables

    private    int                              pendingPermissionType              = -1;
    private    int                              pendingPermissionTrack             = -1;

    /**
     * Overwritten from PodcastPreferences in every onStart.
     */
    private    PlayerType                       playerType                         = PlayerType.STREAM;
    /**
     * The activity's current playlist. It is replaced by manager broadcasts, or by the service's
     * own instance when both describe the same list. It can be null until loaded, so most callers
     * check it.
     */
    private    Playlist                         playlist;

    private    LocalBroadcastManager            localBroadcastManager;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables, such as
     * showing the track-info dialog, run there.
     */
    private    final Handler                    uiHandler                          = new Handler();
    private    AudioServiceReceiver             audioServiceReceiver;
    private    SetRingtoneReceiver              setRingtoneReceiver;
    private    PlaylistManagerReceiver          playlistManagerReceiver;

    /**
     * serviceBound is true from onServiceConnected until onStop unbinds or the service
     * disconnects. serviceStarted marks a bind already in flight so onStart does not bind twice;
     * onStop clears both.
     */
    private    boolean                          serviceBound                       = false;
    private    boolean                          serviceStarted                     = false;
    /**
     * Cancelled and dropped in onStop.
     */
    private    CacheSyncTask                    cacheSyncTask;

    private    boolean                          ringtoneEnabled                    = false;
    private    boolean                          notificationSoundEnabled           = false;
    private    boolean                          alarmSoundEnabled                  = false;
    private    boolean                          shareEnabled                       = true;
    private    boolean                          shareMenuVisible                   = true;

    /**
     * The last text passed to setTrackTitle. It is saved in the bundle and compared with the
     * no_track string to decide whether to blank the title.
     */
    private                   String                   statusText;
    /**
     * volatile, so a write from any thread is seen by the reads in differsFromLastBadHtml. It is
     * saved and restored with the instance state.
     */
    volatile                  String                   lastBadHtml;

// Service connections
    private                   AudioService             audioService;

    /**
     * On connect, takes the service from the binder, syncs the controls, and starts the time
     * blinking if this playlist is paused. It then attaches the playlist: a service with no tracks
     * receives this playlist, and a service already playing the same list lends its instance to
     * the activity and adapter. Finally it starts any pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Synch with player
            syncPlaybackUi();

            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) { blinkTimer.start(); }
            }

            // Attach to an existing audio player

            if ((playlist != null) && (audioService != null)) {
                Playlist currentPlaylist = audioService.getPlaylist();

                // A service with no playlist, or with an empty one, takes the activity's playlist
                // without starting playback.
                if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
                    // Attach the playlist to the audio service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(currentPlaylist)) {
                        // Adopting the service's object means the activity, adapter and service
                        // share one current index and state, so the list highlights the track that
                        // is really playing.
                        playlist = currentPlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(currentPlaylist);
                    }
                }

                // autoPlayTrack comes from a notification's AutoPlayTrack extra and is used once,
                // then reset to -1. A pending refresh instead plays track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;

    private boolean audioCacheBound;
    private PendingLoader cacheServiceHandle;
    /**
     * On connect, points the cache service at its working file and preloads this station's cache
     * file, both by fixed names. On disconnect, the binding flag and the loader handle are
     * dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio77455_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            cacheServiceHandle = null;
        }
    };

    /**
     * Walks the playlist on a background thread, reconciling each track's cache record with the
     * files on disk and with the service's playback state. It returns whether anything changed,
     * and onPostExecute redraws the list only then. The loop checks isCancelled for each track so
     * onStop can end it early. The activity field must be set before execution, because
     * doInBackground dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio77455 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist activityPlaylist = activity.playlist;
            boolean isDirty = false;

            // Ensure that the playlist and the cache are in sync

            if ((activityPlaylist != null) && (activity.audioCacheService != null)) {
                // A cached flag survives only when wifiPresent is true and the file exists. When
                // wifiPresent is false, flagged items are cleared and DOWNLOADED items drop to
                // NONE.
                boolean wifiPresent     = NetworkState.isConnected();
                boolean wifiHasInternet = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, playingItem is the empty item, so
                    // sameTrack is false for every row.
                    AudioItem playingItem = (isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int size = activity.playlist.size();

                    for (int i = 0; (i < size) && ! isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);

                        if (track != null) {
                            String trackUri = track.uri;
                            boolean sameTrack = track.isSameAs(playingItem);

                            if (activity.audioCacheService.hasItem(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);

                                // A flagged item whose file is gone loses the flag. A DOWNLOADED
                                // item without the flag gains it if its file exists, or goes back
                                // to NONE if not.
                                if (cacheItem.cached) {
                                    // If the saved file is missing, reset the saved flag
                                    if (! (wifiPresent && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(trackUri, false);
                                        isDirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiPresent && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(trackUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    isDirty = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // QUEUED remote, non-live tracks start downloading when downloads
                                // are allowed. A row still marked PLAYING or STREAMING that is not
                                // the service's current track is reset to STOPPED.
                                if (wifiHasInternet && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (track.isRemote() && ! track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && (! isPlayingThisPlaylist || ! sameTrack)) {
                                    activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    isDirty = true;
                                }
                            }

                            // The current track's status is then written from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused.
                            if (isPlayingThisPlaylist && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) { activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STREAMING); }
                                    else                                     { activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PLAYING); }
                                    isDirty = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PAUSED);
                                    isDirty = true;
                                }
                            }
                        }
                    }
                } else { // No audio service
                    // Without a service, only the file-existence reconciliation runs. Items that
                    // are neither flagged nor DOWNLOADED are skipped.
                    int size = activity.playlist.size();

                    for (int i = 0; (i < size) && ! isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);

                        if (track != null) {
                            String trackUri = track.uri;

                            if (activity.audioCacheService.hasItem(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);

                                if (cacheItem.cached) {
                                    if (wifiPresent && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(trackUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiPresent && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(trackUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                isDirty = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Autoboxed to a Boolean; onPostExecute casts it back.
            return isDirty;
        }

        @Override
        protected final void onPostExecute(Object isDirty) {
            // The redraw is skipped for a cancelled task and when nothing changed.
            if (!isCancelled() && (Boolean) isDirty && (activity.playlistView != null)) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service holds a different playlist, so another screen's
     * playback cannot change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isPlayingThisPlaylist()) { return; }

            if (BROADCAST_AUDIO_STATE_CHANGED.equals(action))
            {
                // Get extra data included in the Intent
                String state = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // valueOf throws if the STATE extra is null or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // A new track is loading. The title shows the service's now-playing text, the
                    // pause button appears, blinking stops with the time left visible, and the
                    // seek bar and time reset to zero.
                    case Preparing:  {
                        // When loading a new track, show it
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop(); // Stop blinking
                                timeCurrentView.setVisibility(View.VISIBLE); // Reset to visible
                            }
                        }

                        // Reset to the beginning
                        if (seekBar != null) { seekBar.setProgress(0); }

                        setTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        // The seek bar is looked up again because onStop drops the reference.
                        if (seekBar == null) { seekBar = (SeekBar) findViewById(R.id.seekbar); }

                        // Reset to the beginning
                        if (seekBar != null) { seekBar.setProgress(0); }

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        // Make sure time is not invisible
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop(); // Stop blinking
                                timeCurrentView.setVisibility(View.VISIBLE); // Reset to visible
                            }
                        }

                        // Blanks the title unless it already shows the no_track text, so the
                        // no_track message is kept after a stop.
                        if ((statusText != null) && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing:
                        // syncPlaybackUi restarts the one-second progress loop as well as
                        // refreshing the title and time.
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);

                        // Stop blinking
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop(); // Stop blinking
                                timeCurrentView.setVisibility(View.VISIBLE); // Reset to visible
                            }
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // BlinkController toggles the time's visibility on each tick while paused.
                        if (blinkTimer != null) { blinkTimer.start(); } // Start blinking
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so each row's state indicator matches the
                // service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            } else if (BROADCAST_AUDIO_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    // The same SEEK_POSITION value drives both the seek bar and the formatted
                    // time, so the seek bar's range must use the unit TimeFormatter expects.
                    int pos = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String text = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows no_track. While the service is stopped, a new
                // text blanks the title instead, unless the title is already no_track.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    // Keep the previous status while the player is stopped

                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null) && ! statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }

                setTrackTitle(text);
            } else if (! BROADCAST_TRACK_CHANGED.equals(action) && BROADCAST_ERROR.equals(action)) {
                String errorMessage = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) { setTrackTitle(errorMessage); }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_RINGTONE_SET.equals(action))
            {
            } else if (ACTION_RINGTONE_ERROR.equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean attachToService = true;

            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // attachToService turns false when there is no service, or when the service holds
                // a different non-null playlist, so a load does not take over another list's
                // playback. This also guarantees audioService is non-null wherever attachToService
                // is still true.
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && ! audioService.getPlaylist().isSameAs(playlist))) {
                    attachToService = false;
                }

                // Repeat is kept from the current playlist, and shuffle is taken from getPlaylistMode, on every
                // load.
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio77455_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // The loaded playlist replaces the activity's, keeping the repeat and shuffle
                    // modes read just before the swap.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncs the service's current track into the new object, redraws the list, and
                    // saves the playlist back through the manager.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();

                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) { blinkTimer.start(); }
                    }
                }
                return;
            }

            if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // A load that found no usable file falls back to expanding the playlist from the
                // resources.
                expandPlaylist();
                return;
            }

            if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Same attach rule as the loaded case. The expand path does not save here, because
                // expandPlaylist already asks the manager to save after expanding.
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && ! audioService.getPlaylist().isSameAs(playlist))) {
                    attachToService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio77455_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();

                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when no expanded playlist was available.
                stopRefreshProgress();
                return;
            }

            // SAVED needs no action. An ERROR status must be a PlaylistStatus name, and
            // only ERROR_EXPANDING stops the spinner.
            if (! BROADCAST_PLAYLIST_SAVED.equals(action) && BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String status = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");

                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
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

// Persistent instance variables

    private    int                              autoPlayTrack                      = -1;

    private    Toast                            toast                              = null;
    /**
     * When true, the next refresh or service connection plays track 0. onCreate always starts it
     * as false.
     */
    private    boolean                          pendingRefresh;

    /**
     * Saved in the bundle. It gates saving in onStop and reloading in onRestart.
     */
    private    boolean                          playlistExpandable;
    /**
     * Filled by showTrackInfo, read by onPrepareDialog, and saved in the bundle so an open
     * track-info dialog survives recreation.
     */
    boolean                                     showingTrackInfo;
    String                                      trackInfoTitle;
    String                                      trackInfoArtist;
    String                                      trackInfoAlbum;
    String                                      trackInfoYear;
    String                                      trackInfoShoutcast;
    String                                      trackInfoDescription;
    int                                         trackInfoScrollY;
    private    View                             trackInfoView;

    /**
     * The item whose info is being fetched and the task doing the fetch. Both are cleared when the
     * fetch completes, when the progress dialog is cancelled, or in onDestroy.
     */
    AudioItem                                   pendingAudioItem;
    TrackInfoTask                               pendingMetadataTask;

    /**
     * refreshInProgress records a spinner request made before the refresh menu item existed.
     * refreshNeeded decides whether the refresh item stays in the menu at all.
     */
    private    boolean                          refreshInProgress;
    private    boolean                          refreshNeeded;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private    boolean                          retainingInstance;
    private    MenuItem                         refreshMenuItem;
    private    SeekBar                          seekBar;
    private    TextView                         timeCurrentView;
    private    ImageButton                      playButton;
    private    ImageButton                      pauseButton;
    private    ImageButton                      stopButton;

    /**
     * Initial values only, until applyThemeColors assigns the theme colours.
     */
    private    int                              accentColor                        = -536870913;
    private    int                              accentColorDark                    = -536870913;
    private    int                              toolbarColor;
    /**
     * Flipped on every blink tick.
     */
    private    boolean                          blinkVisible                       = false;
    private    TextView                         trackTitleView;
    /**
     * Read from the default display in onCreate; -1 until then.
     */
    private    int                              displayRotation                    = -1;

    /**
     * Bundle keys. Each key must be identical in onSaveInstanceState and onCreate.
     */
    private    static final String              BUNDLE_GETTING_TRACK_INFO          = "GettingTrackInfo";
    private    static final String              BUNDLE_LAST_BAD_HTML               = "LastBad7Html";
    private    static final String              BUNDLE_SHOWING_TRACK_INFO          = "ShowingTrackInfo";
    private    static final String              BUNDLE_TRACK_INFO_TITLE            = "TrackInfoTitle";
    private    static final String              BUNDLE_TRACK_INFO_ALBUM            = "TrackInfoAlbum";
    private    static final String              BUNDLE_TRACK_INFO_ARTIST           = "TrackInfoArtist";
    private    static final String              BUNDLE_TRACK_INFO_YEAR             = "TrackInfoYear";
    private    static final String              BUNDLE_TRACK_INFO_SHOUTCAST        = "TrackInfoShoutcast";
    private    static final String              BUNDLE_TRACK_INFO_DESCRIPTION      = "TrackInfoDescription";
    private    static final String              BUNDLE_TRACK_INFO_SCROLL_Y         = "TrackInfoScrollY";
    private    static final String              BUNDLE_REFRESH_ACTION_NEEDED       = "StartProgressWhenActionReady";
    private    static final String              BUNDLE_STATUS_TEXT                 = "StatusText";
    private static final String BUNDLE_PLAYLIST_CAN_EXPAND    = "PlaylistIsExpandable";

    /**
     * Keys in the AudioActivity preference file where the shuffle and repeat choices are stored.
     */
    private    static final String              PREF_PLAYLIST_MODE                 = "PLAYLIST_MODE";
    private    static final String              PREF_REPEAT_MODE                   = "REPEAT_MODE";

// Handlers

    // Makes the current time blink while playback is paused
    private    BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Polls the service position, updates the seek bar and time, and reposts itself after 1000 ms
     * only while the service is playing, so the loop ends on its own after a pause or stop. A
     * position of -1 shows "0:00". It posts on the seek bar when present, otherwise on the time
     * view.
     */
    private    Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    // Repeat again in 1 sec
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }

                    // Repeat again in 1 sec
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

// Event handlers

    @Override
    public void onDestroy()
    {
        // Cancels the metadata fetch with interruption and drops references so a late callback
        // finds nothing pending.
        if (pendingMetadataTask != null) {
            pendingMetadataTask.cancel(true);
            pendingMetadataTask = null;
        }

        pendingAudioItem = null;
        audioService = null;

        // Call up to parent
        super.onDestroy();
    }

    /**
     * Inflates the options menu. Share is forced into the toolbar with its icon when
     * shareMenuVisible is true, and is removed otherwise. The refresh item stays only when
     * refreshNeeded is true; it is kept in refreshMenuItem so the spinner can be expanded on it,
     * and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Inflate our own layout
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) { startRefreshProgress(); }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        // Call up to parent
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String shareText = "";

                // Sharing prefers the service's now-playing text when playback is active, plus the
                // URI of a remote current item. Otherwise it describes the playlist's current
                // item, and as a last resort it names the station. For example, with now-playing
                // text "X" on a remote item, the result is listening_to("X") followed by a space
                // and the URI.
                if ((audioService != null) && audioService.isActive()) {
                    String string = audioService.getNowPlayingText();

                    if ((string != null) && (string.length() > 0) && ! string.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, string);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (shareText.length() > 0) { shareText += " "; }
                        shareText += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) { shareText = getString(R.string.listening_to, StationNames.getName(this, stationId)); }

                Intent txtIntent = new Intent(Intent.ACTION_SEND);
                txtIntent.setType("text/plain");
                txtIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(txtIntent);

                handled = true;

                break;
            }

            case R.id.shuffle_mode_off: {
                // The shuffle cases leave handled false, so after changing the mode the item is
                // also passed to the superclass.
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                setPlaylistMode(newShuffleMode, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;

                setPlaylistMode(newShuffleMode, null);
                break;
            }

            case R.id.repeat_mode_off: {
                // The repeat options act and count as handled only when a playlist exists.
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);

                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);

                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);

                    handled = true;
                }

                break;
            }

            case R.id.refresh: {
                // Saves the list position before the expand replaces the playlist, so the
                // refreshed list can scroll back to it.
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.stop: {
                // Stop is sent as a service intent; without a bound service nothing happens, but
                // the item still counts as handled.
                if (audioService != null) { startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                // Only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }
        }

        if (! handled) {
            return super.onOptionsItemSelected(item);
        }

        return handled;
    }

// Implementation of View.OnClickListener interface

    /**
     * Handles click events for the playback controls.
     *
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(View view)
    {
        // Play hands the playlist to the service and plays its current index, or 0 without a
        // playlist. Pause and stop send service actions. Previous and next go to the service when
        // it plays this playlist; otherwise they only move the playlist's own index and redraw the
        // list.
        if (view == null) { return; }

        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // getCurrentIndex can be -1 when nothing is selected, and that value is sent
                // unchanged.
                int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                intent.putExtra(EXTRA_PLAYER_TYPE, 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) { startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass())); }
        } else if (viewId == R.id.stop) {
            if (audioService != null) { startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass())); }
        } else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) { startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass())); }
            else if (playlist != null) {
                playlist.previous();

                // Show on screen. This doesn't scroll the list

                RecyclerView.Adapter recyclerViewAdapter = playlistView.getAdapter();
                if (recyclerViewAdapter != null) { recyclerViewAdapter.notifyDataSetChanged(); }
            } else { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) { startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass())); }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                // Show on screen. This doesn't scroll the list

                RecyclerView.Adapter recyclerViewAdapter = playlistView.getAdapter();
                if (recyclerViewAdapter != null) { recyclerViewAdapter.notifyDataSetChanged(); }
            } else { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
        } else if (viewId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button toggles between
            // the two modes with a toast.
            Playlist.ShuffleMode playlistMode = getPlaylistMode();
            if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode currentRepeatMode = Playlist.repeatModeOf(playlist);

            switch (currentRepeatMode) {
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
     * Initializes the activity: controls, list view, saved state and playlist.
     *
     * @param savedState state saved by a previous instance, or null.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Obtain a reference to the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio77455_activity_title);

        // Inflate the playback controls
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        // Inflates the radio controls into the stub. NO_ID leaves the inflated root with its own
        // ID, and if inflation yields nothing the stub is hidden.
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);

            View v = controls.inflate();
            if (v == null) { controls.setVisibility(View.GONE); }
        }

        // Find and wire up widgets and button
        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) { playButton.setOnClickListener(this); }

        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }

        if (stopButton == null) { stopButton = (ImageButton) findViewById(R.id.stop); }
        if (stopButton != null) { stopButton.setOnClickListener(this); }

        // Get a reference to the list view
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // playlistView is used without a null check, so the layout must contain R.id.recycler.
        playlistView.setHasFixedSize(true);

        // Set up the layout manager
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Get the station index
        if (stationId == -1) { stationId = StationNames.getDefaultIndex(this); }

        boolean gettingTrackInfo;

        // Restores the track-info and refresh state. A saved pending item forces gettingTrackInfo
        // to true so the playlist reload below uses a max age of 0.
        if (savedState != null) {
            gettingTrackInfo = savedState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedState.getString(BUNDLE_LAST_BAD_HTML);
            pendingAudioItem = savedState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (pendingAudioItem != null) { gettingTrackInfo = true; }
            trackInfoTitle = savedState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedState.getString(BUNDLE_TRACK_INFO_ALBUM);

            trackInfoArtist = savedState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);

            trackInfoDescription = savedState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) { setTrackTitle(statusText); }
            refreshInProgress = savedState.getBoolean(BUNDLE_REFRESH_ACTION_NEEDED);
            refreshNeeded = savedState.getBoolean(BUNDLE_REFRESH_NEEDED);

            playlistExpandable = savedState.getBoolean(BUNDLE_PLAYLIST_CAN_EXPAND);
        } else {
            gettingTrackInfo = false;
        }

// Select an audio item from a notification

        Intent intent = getIntent();

        // Read only on a fresh start, so a rotation does not replay the notification's track.
        if (intent != null && savedState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;

        // When the manager is idle, expandable arrays lead to a scheduled file load. Otherwise the
        // playlist is built from the arrays here and shown at once.
        if (! Radio77455_PlaylistManager.isLoadingOrExpanding(this)) {
            // The playlist manager is not currently working on the playlist

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77455_track_types, R.array.Radio77455_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // Schedule a load of the playlist file (one day maximum age, or reload now when track info is involved)
                schedulePlaylistLoad(! showingTrackInfo && ! gettingTrackInfo ? 86400000L : 0L);
            } else {
                // Build the playlist from the resources

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_PATH;
                Playlist.PlaylistExpander loadedExpander = expander.addTracks(this,
                        R.array.Radio77455_track_files, R.array.Radio77455_track_titles,
                        R.array.Radio77455_track_descriptions, R.array.Radio77455_track_types);

                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getPlaylistMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.ownerClassName = getClass().getName();

                playlist = loadedExpander.build();

                // Update the display on the list
                refreshPlaylistView();
            }
        } else { // The playlist manager is currently working
            // While the manager is busy, expandability is computed only on a fresh start, since a
            // restart restores it from the bundle. A running expand shows the spinner.
            if (savedState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio77455_track_types, R.array.Radio77455_track_files);
            }

            if (Radio77455_PlaylistManager.isExpanding(this)) { startRefreshProgress(); }
        }

        // Allow volume control with the hardware volume rocker
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Retrieve screen rotation
        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        // getDefaultDisplay is called on the WindowManager without a null check; only the display
        // itself is checked.
        if (d != null) { displayRotation = d.getRotation(); }

        // -1 asks applyThemeColors to derive the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(Radio77455.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Called when the system detects that this activity is now visible.
     */
    @Override
    public void onStart()
    {
        // Call up to parent
        super.onStart();

        // Reloaded on every start, so a change made in settings applies when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service
        if (! serviceBound && ! serviceStarted) {
            serviceStarted = true;
            Intent startIntent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
            bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
        }

        // Register the broadcast receivers
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_AUDIO_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_AUDIO_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) { localBroadcastManager.registerReceiver(audioServiceReceiver, filter); }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
            filter.addAction(ACTION_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) { localBroadcastManager.registerReceiver(setRingtoneReceiver, filter); }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) { localBroadcastManager.registerReceiver(playlistManagerReceiver, filter); }
        }

        // Synch with player
        syncPlaybackUi();
    }

    /**
     * Called when this activity is no longer visible.
     */
    @Override
    public void onStop()
    {
        // Call up to parent
        super.onStop();

        // Save the playlist
        if (playlistExpandable && ! Radio77455_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from the service
        if (serviceBound) {
            // Unbinding clears both flags so the next onStart binds again. audioService keeps its
            // reference until onDestroy.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        // Unregister the broadcast receivers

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

        // Dropped so later calls look the views up again; syncPlaybackUi writes the title only
        // when trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        // Also clears refreshInProgress, so a spinner request pending when the screen stops is not
        // carried forward by it.
        stopRefreshProgress();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return, an expandable playlist re-expands if the manager reports EXPANDED, or reloads
        // the saved file with a one-day max age if it reports SAVED.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio77455_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                schedulePlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Saves the instance state so the activity can be restored.
     *
     * @param outState the bundle in which to store the state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is stored only when present, and onCreate treats its presence as a
        // fetch to resume.
        if (pendingAudioItem != null) { outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingAudioItem); }
        outState.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The dialog's current scroll offset is captured from the live view so the restored dialog
        // reopens at the same place.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_REFRESH_ACTION_NEEDED, refreshInProgress);
        outState.putBoolean(BUNDLE_REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(BUNDLE_PLAYLIST_CAN_EXPAND, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration-change retain is under way; onPause resets it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause()
    {
        // Call up to parent
        super.onPause();

        // Saves the first visible row and the playlist state so the list can scroll back after the
        // screen returns.
        saveListState();

        retainingInstance = false;
    }

    /**
     * Creates the dialog with the given ID.
     *
     * @param id the ID of the dialog to create.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // The track-info dialog keeps its inflated view in trackInfoView for onPrepareDialog and
        // onSaveInstanceState, and both OK and cancel clear showingTrackInfo. The progress dialog
        // shows an indeterminate spinner; cancelling it stops the pending fetch.
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }

            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only a running fetch is cancelled. removeDialog discards the dialog so
                        // the next showDialog builds a new one.
                        if (pendingMetadataTask != null) {
                            pendingMetadataTask.cancel(true);
                            pendingMetadataTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }

            default: { dialog = super.onCreateDialog(id); break; }
        }

        return dialog;
    }

    /**
     * Called before each dialog is displayed.
     *
     * @param id the ID of the dialog to prepare.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Call up to parent
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO: {
                // Each section (artist, album, year, stream status, description) shows its
                // heading, divider and text only when its value is non-empty, and hides all three
                // otherwise. The title falls back to track_has_no_title.
                if (! showingTrackInfo || (trackInfoView == null)) { return; }

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                    if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                    if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                    if (artistText != null) { artistText.setVisibility(View.GONE); }
                }

                // Album

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                    if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }

                    if (albumText != null) { albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                    if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                    if (albumText != null) { albumText.setVisibility(View.GONE); }
                }

                // Year

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                    if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                    if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                    if (yearText != null) { yearText.setVisibility(View.GONE); }
                }

                // Shoutcast info

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                    if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
                }

                // Description

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll restore is posted so it runs after layout, when the content
                        // height is known. It applies only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                    if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
                }

                return;
            }

            case DIALOG_PROGRESS: {
                // Chooses the fetch for the pending item. For a live stream whose URI is null or
                // equal to lastBadHtml, empty info is shown at once; other live streams query
                // StreamInfoTask2. A bundled asset is read by MetadataLoader, and anything else
                // goes to StreamInfoTask. The result callback receives this activity and the item.
                AudioItem audioItem = pendingAudioItem;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (! differsFromLastBadHtml(audioItem.uri)) {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                            return;
                        }

                        pendingAudioItem = audioItem;

                        Radio77455$15 streamCallback = new Radio77455$15(this, audioItem);
                        StreamInfoTask2 streamInfoTask = new StreamInfoTask2(streamCallback);
                        pendingMetadataTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { audioItem.uri });
                    } else {
                        pendingAudioItem = audioItem;

                        Radio77455$16 metadataCallback = new Radio77455$16(this, audioItem);

                        if (audioItem.isAsset()) {
                            MetadataLoader metadataTask = new MetadataLoader(metadataCallback);
                            pendingMetadataTask = metadataTask;

                            try {
                                String assetName = audioItem.uri;
                                String folder = (playlist != null ? playlist.folder : null);

                                // With a folder such as "music" and URI "a.mp3", the asset opened
                                // is "music/a.mp3". An empty or null folder leaves the URI
                                // unchanged.
                                if ((folder != null) && ! "".equals(folder)) { assetName = folder + "/" + assetName; }

                                metadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
                            } catch (IOException e) {
                                // When the asset cannot be opened, the pending state is cleared
                                // and a callback is posted to the UI thread with the item instead
                                // of starting the fetch.
                                e.printStackTrace();

                                pendingMetadataTask = null;
                                pendingAudioItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Radio77455$17(this, audioItem));
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(metadataCallback);
                            pendingMetadataTask = streamInfoTask;

                            streamInfoTask.execute(new String[] { audioItem.uri });
                        }
                    }
                } else {
                    // With no pending item, Radio77455$18 is posted instead of starting a
                    // fetch.
                    if (uiHandler != null) {
                        uiHandler.post(new Radio77455$18(this));
                    }
                }

                return;
            }

            default: return;
        }
    }

// Private and protected methods

    /**
     * Returns the shuffle mode to use for the playlist.
     *
     * @return the current playlist mode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Uses the playlist's shuffle mode if there is a playlist, else the service's mode, else
        // SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the first visible list position and the playlist state.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // Stores the first fully visible row as listIndex, using 0 when none is fully visible,
            // together with the player state and current track. commit writes synchronously, so
            // the values are on disk before the activity goes further.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) { listIndex = 0; }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor prefsEditor = preferences.edit();

                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String notice) {
        // Applies the mode to the service and the playlist, stores its name under REPEAT_MODE, and
        // toasts the notice when one is given.
        if (audioService != null) { audioService.setRepeatMode(repeatMode); }
        if (playlist != null) { playlist.repeatMode = repeatMode; }

        // Save to preferences
        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(PREF_REPEAT_MODE, repeatMode.name());

                prefsEditor.commit();
            }
        }

        if ((notice != null) && (notice.length() > 0)) { showToast(notice); }
    }

    private boolean isPlayingThisPlaylist() {
        if ((audioService != null) && (playlist != null)) {
            // Uses isSameAs, so a different object describing the same list still counts as this
            // playlist.
            if (playlist.isSameAs(audioService.getPlaylist())) { return true; }
        }

        return false;
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String notice) {
        // Sets the mode on both the activity's playlist and the service's, which may be the same
        // object, then stores its name under PLAYLIST_MODE.
        if (playlist != null) { playlist.shuffleMode = shuffleMode; }

        Playlist servicePlaylist = ((audioService != null) ? audioService.getPlaylist() : null);

        if (servicePlaylist != null) { servicePlaylist.shuffleMode = shuffleMode; }

        // Save to preferences
        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if ((notice != null) && (notice.length() > 0)) { showToast(notice); }
    }

    /**
     * With the refresh item present, its action view is expanded as a spinner. Otherwise
     * refreshInProgress is set so onCreateOptionsMenu starts the spinner once the item exists.
     */
    private void startRefreshProgress() {
        boolean menuItemReady = (refreshMenuItem != null);

        if (menuItemReady) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }

        // Flag used in onCreateOptionsMenu() when the menu item is not ready yet
        refreshInProgress = ! menuItemReady;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshInProgress = false;
    }

    /**
     * Publishes an expander-built playlist carrying path, source, modes and owner to the manager,
     * then sends EXPAND with the four array resources and the file name, asking it to save
     * afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77455.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio77455_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_PATH;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // Must precede startService so the manager sees this playlist when it handles the intent.
        Radio77455_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77455_track_files);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77455_track_titles);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77455_track_descriptions);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77455_track_types);
        intent.putExtra(PARAM_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call, or swaps its data set afterwards without recreating
     * it, then restores the saved scroll position. With both a playlist and a service, a pending
     * autoplay or refresh plays only if the service is stopped, or paused on another playlist.
     * autoPlayTrack is consumed even when nothing plays.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) { return; }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77455));
        } else {
            // Change the data set for the current list view without recreating it
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) { adapter.setPlaylist(playlist); }
        }

        // Restore previous scroll position

        restoreListScroll();

        if ((playlist != null) && (audioService != null)) {
            // Start playback of the selected track

            if (autoPlayTrack >= 0) {
                boolean playlistInService = (playlist.isSameAs(audioService.getPlaylist()));

                if (audioService.isStopped() || (audioService.isPaused() && ! playlistInService)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                if (! pendingRefresh) { return; }

                boolean playlistInService = (playlist.isSameAs(audioService.getPlaylist()));

                if (audioService.isStopped() || (audioService.isPaused() && ! playlistInService)) {
                    playTrack(0);
                }
            }

            pendingRefresh = false;
        }
    }

    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences == null) { return; }

        // Reads the row stored by saveListState, or 0 if none was stored.
        int currentTrack = preferences.getInt("listIndex", 0);

        if (layoutManager != null) { layoutManager.scrollToPosition(currentTrack); }
    }

    /**
     * Updates the track title, time and buttons from the playback service.
     */
    private void syncPlaybackUi() {
        // Acts only when the service holds this playlist. The title is taken from the service only
        // when trackTitleView is null, which holds before the first title is set and after onStop
        // or playTrack drop the reference.
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();

                if (pos != -1) { setTimeText(TimeFormatter.format(pos)); }
                else { setTimeText("0:00"); }

                if (audioService.isPlaying() && (timeCurrentView != null))
                {
                    // Removing the callbacks first keeps exactly one progress loop running,
                    // however often this is called.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else { setTimeText("0:00"); }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the playlist to the playback service, keeping the playing track when the service already plays the same playlist.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping the playing track. If the service's
        // playlist does not match and is not the same list, it returns without handing anything
        // over. For the same list, the playing item is found by item and then by URI; for example,
        // a playing item at index 3 that now sits at index 5 makes 5 current. The service's player
        // state is copied over before the handover.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (! servicePlaylist.matches(playlist)) {
                    if (! servicePlaylist.isSameAs(newPlaylist)) { return; }

                    int playingTrack = servicePlaylist.getCurrentIndex();

                    // If the track indexes don't coincide, find the current playing item in the new playlist
                    if ((playingTrack == -1) || ! AudioItem.areSame(servicePlaylist.getItem(playingTrack), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null) {
                            playingTrack = newPlaylist.indexOf(audioItem);

                            if (playingTrack == -1) {
                                playingTrack = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            playingTrack = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(playingTrack)) {
                        newPlaylist.setCurrentIndex(playingTrack);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean cachedFileExists(String localFile) {
        // False without a cache service or with a null or empty name; otherwise the cache service
        // resolves the full path and the file's existence decides.
        return (audioCacheService != null) && (localFile != null) && (localFile.length() > 0)
                && new File(audioCacheService.getFilePath(localFile)).exists();
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // One listener serves OK and Cancel and tells them apart by the button constant; Back goes
        // to the separate cancel listener.
        builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77455.PlaylistManager.action.SAVE",
            null, this, Radio77455_PlaylistManager.class);
        intent.putExtra(PARAM_FILENAME, PLAYLIST_FILENAME);

        // Publishes the playlist to the manager before sending SAVE, so the service saves this
        // object under PLAYLIST_FILENAME.
        Radio77455_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            // A single Toast is reused, so quick repeated notices replace the text instead of
            // queueing.
            if (toast == null) { toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int bgColor) {
        // Color for the playback controls
        if (bgColor == -1) { // Use the accent color of the toolbar theme
            int swatchResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (swatchResId != 0) {
                bgColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, swatchResId));
                accentColor = bgColor;
            }
        } else {
            accentColor = bgColor;
        }

        accentColorDark = accentColor;
        int swatchResIdDark = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (swatchResIdDark != 0) {
            accentColorDark = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, swatchResIdDark), accentColor);
        }

        // Paint the play and pause icons

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) { imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) { imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); }

        // Set the text colors

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) { textView.setTextColor(accentColor); }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) { textView.setTextColor(accentColor); }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) { imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); }
    }

    /**
     * Called when the toolbar colors are ready
     * @param accentColor
     * @param contrastingColor
     */
    @Override
    protected void onToolbarSwatchReady(int accentColor, int contrastingColor) {
        // A colour other than -1 becomes the background of the controls bar, and the contrasting
        // colour tints the controls; a contrasting -1 falls back to the theme lookup.
        if (accentColor != -1) {
            toolbarColor = accentColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) { musicControls.setBackgroundColor(toolbarColor); }
        }

        applyThemeColors(contrastingColor);
    }

    private void setTimeText(String text) {
        // Looks the view up lazily, since onCreate does not set it and it may not exist in the
        // layout.
        if (timeCurrentView == null) { timeCurrentView = (TextView) findViewById(R.id.time_current); }
        if (timeCurrentView != null) { timeCurrentView.setText(text); }
    }

    private void playTrack(int index) {
        // The playlist index is set before anything else, so even without a service the selection
        // moves.
        if (playlist != null) { playlist.setCurrentIndex(index); }

        AudioItem audioItem;

        PlaylistAdapter playlistViewAdapter = (PlaylistAdapter) playlistView.getAdapter();

        // The item comes from the adapter rather than the playlist; both the item and a service
        // are required to play.
        if (playlistViewAdapter != null) { audioItem = (AudioItem) playlistViewAdapter.getItem(index); }
        else { audioItem = null; }

        if ((audioItem != null) && (audioService != null)) {
            // Play the selected item
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);

            // It will be set again by the status broadcast
            trackTitleView = null;

            // If not yet bound, the same PLAY intent is used to bind, and the connection callback
            // syncs the controls later; otherwise they are synced now.
            if (! serviceBound) {
                serviceStarted = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else { syncPlaybackUi(); }
        }
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even when the view is missing, so it can be saved and reapplied
        // later.
        statusText = text;
        if (trackTitleView == null) { trackTitleView = (TextView) findViewById(R.id.track_title); }
        if (trackTitleView != null) { trackTitleView.setText(text); }
    }

    private void updatePlayPauseButtons(boolean visible) {
        // The flag means playback is running. It is honoured only when the service holds this
        // playlist, and then the pause button replaces play.
        visible = (visible && isPlayingThisPlaylist());

        if (playButton == null) { playButton = ((ImageButton) findViewById(R.id.play)); }
        if (playButton != null) { if (visible) { playButton.setVisibility(View.GONE); } else { playButton.setVisibility(View.VISIBLE); } }
        if (pauseButton == null) { pauseButton = ((ImageButton) findViewById(R.id.pause)); }
        if (pauseButton != null) { if (visible) { pauseButton.setVisibility(View.VISIBLE); } else { pauseButton.setVisibility(View.GONE); } }
    }

    /**
     * Clears the pending fetch and, on the UI thread, closes the progress dialog and fills the
     * track-info fields before showing DIALOG_TRACK_INFO. The empty info is matched by identity
     * with TrackInfo2.empty().
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 streamInfo) {
        pendingMetadataTask = null;
        pendingAudioItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);

                    String newLine = System.getProperty("line.separator");

                    if ((streamInfo == null) || (streamInfo == TrackInfo2.empty())) { // No stream information available

                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {

                        if (streamInfo.getSongTitle().length() > 0) {
                            // A non-empty song title from the stream goes under the item title
                            // after a blank line.
                            trackInfoTitle = audioItem.title + newLine + newLine + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // A non-zero status reads as online. The listener counts and bitrate
                        // follow, one per line.
                        trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newLine + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
                                + newLine + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                                + newLine + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                                + newLine + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }

                    // Stream info carries no artist, album or year, so those sections are cleared
                    // and hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    differsFromLastBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Static entry points that give other classes in the package access to this activity's private
     * track-info methods and fields.
     */
    static void showLiveTrackInfo(Radio77455 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio77455 radio) {
        radio.pendingMetadataTask = null;
    }

    static void clearPendingTrackInfoItem(Radio77455 radio) {
        radio.pendingAudioItem = null;
    }

    static void resetTrackInfoScroll(Radio77455 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * The value is sent as the manager's MAX_AGE_MILLISECS extra. Callers pass 86,400,000 ms (one
     * day) or 0.
     */
    private void schedulePlaylistLoad(long wait) {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77455.PlaylistManager.action.LOAD",
            null, this, Radio77455_PlaylistManager.class);
        intent.putExtra(PARAM_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", wait);

        startService(intent);
    }
}
