/*
 * Runs one radio station screen. It shows the station's playlist in a RecyclerView and drives
 * playback through a bound AudioService. The playlist arrives either straight from static resource
 * arrays or from the Radio112558_PlaylistManager service, which loads, expands and saves it and
 * reports back through local broadcasts. The ServiceConnection, the broadcast receivers and
 * refreshList share the playlist, audioService and auto-play fields, so each of them reconciles
 * the activity's playlist with the service's before acting. It also shows a two-step track info
 * dialog (progress dialog 3, then result dialog 2), sets ringtones after a permission chain, and
 * reconciles per-track cache state with files on disk.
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
import android.support.v4.content.LocalBroadcastManager;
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
import android.support.v7.app.AlertDialog;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.IOException;

/**
 * The activity implements three listeners. It handles the control buttons as the OnClickListener,
 * receives row taps from PlaylistAdapter through onTrackClick, and builds row context menus
 * through onCreateTrackContextMenu. Its lifecycle pairs each acquisition with a release: onStart
 * binds the audio service and registers three local receivers, and onStop unbinds and unregisters
 * them. Playlist state survives through SharedPreferences and the manager's saved file. Track-info
 * dialog state survives rotation through the instance-state Bundle.
 */
public class Radio112558 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
    // Constants
    private static final String FILENAME = "Radio112558_playlist.json"; //$NON-NLS-1$
    /**
     * FILENAME is the file the playlist manager loads from, saves to and expands into. CACHE_FILE
     * is handed to the cache service's preload as soon as that service connects.
     */
    private static final String CACHE_FILE = "Radio112558_cache.dat"; //$NON-NLS-1$

    /**
     * A single static helper is shared by every instance. isParentReachable passes it this
     * activity and the fixed key "material".
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * -1 means no station has been chosen yet. onCreate replaces it with StationNames' default
     * index, and the share actions use it to name the station when no track text is available.
     */
    int stationId = -1;
    /**
     * pendingPermissionType and pendingPermissionTrack remember a ringtone request across
     * permission prompts. The type is 1, 2 or 3 (ringtone, notification, alarm) and the track is a
     * playlist index. Both go back to -1 when the request finishes or is abandoned.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * onStart overwrites this from PodcastPreferences on every start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so repeated mode changes replace its
     * text rather than building new toasts.
     */
    private Toast toast = null;
    private int toolbarTextColor = -536870913;
    private int toolbarAccentColor = -536870913;

    // Current state
    private String statusText;
    /**
     * This is only set when onToolbarSwatchReady gets a colour other than -1, and it is then
     * painted onto the music controls.
     */
    private int toolbarSwatchColor;
    /**
     * This stays null until audioServiceConnection connects, and onDestroy nulls it again. Nearly
     * every playback path checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * onStop cancels this task and clears the reference so the background reconcile stops with the
     * screen.
     */
    private CacheSyncTask metadataTask;
    /**
     * audioServiceBound becomes true only inside onServiceConnected. audioServiceBinding is set
     * before bindService so that onStart does not bind a second time while the first bind is still
     * pending. onStop resets both flags only when the bind had completed.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean audioCacheBound;
    /**
     * These flags are fixed here. They decide which entries onCreateTrackContextMenu adds, and
     * onContextItemSelected checks them again before acting on a group.
     */
    private boolean showRingtoneMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Phase of the paused-time blink. The blinker runnable flips it after each visibility change.
     */
    private boolean timeBlinkOn = false;
    /**
     * This is the playlist the screen shows. It is replaced when the manager broadcasts
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED, and when it matches the service's playlist the
     * service's instance is adopted.
     */
    private Playlist playlist;

    /**
     * A Handler created with no Looper argument binds to the thread that constructs the activity,
     * so runnables posted through it run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    private int lastRotation = -1;
    /**
     * This is inflated once when dialog 2 is created. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;


    // Saved instance state
    int trackInfoScrollY;

    // Saved instance state when rotating
    String trackInfoTitle;
    /**
     * The trackInfo fields hold the text last shown in the track info dialog. showTrackInfo writes
     * them, onPrepareDialog case 2 reads them, and the instance-state Bundle carries them across
     * recreation so the dialog can be rebuilt.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /** Keep a reference to the track we are getting metadata for, if any. */
    AudioItem pendingTrackItem;
    /** The async task that gets metadata for a audio item, if any. */
    TrackInfoTask trackInfoTask;
    /** The last source known to be bad; it is not requested again. */
    volatile String lastBadHtml;
    /** true if the playlist can be expanded. */
    private boolean playlistExpandable;
    /**
     * This asks for track 0 to play as soon as both the playlist and the service are ready. An
     * index in autoPlayTrackIndex takes priority over it, and both are cleared once consumed.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /** The auto-play track index (if any). */
    private int autoPlayTrackIndex = -1;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingLoader audioCacheRef;

    /**
     * This is called once the bind started in onStart or playTrack completes. It stores the
     * service, refreshes the label and buttons, and then reconciles playlists. An empty service
     * receives this activity's playlist; a service already holding the same playlist is kept and
     * its copy replaces the local one, so indexes and state match. Any pending auto-play runs
     * last, because playTrack needs audioService to be set.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Cast the IBinder and get the service reference
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            // This must be set before updateNowPlaying and playTrack run below, because playTrack
            // binds again while the flag is false.
            audioServiceBound = true;

            // Updates the title, the time and the play/pause buttons from the service's current
            // state.
            updateNowPlaying();

            // A service that is already paused on this playlist has to show the blinking time at
            // once. Otherwise the blink would not start until the next STATE_CHANGED broadcast.
            if (audioService != null && isPlaylistPlaying())
            {
                if (audioService.getState() ==
                        AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                        blinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                // Get the service's playlist for comparison
                Playlist svcPlaylist = audioService.getPlaylist();

                // A service with no tracks gets this playlist. A service with a different
                // non-empty playlist is left untouched, so returning to this screen does not
                // interrupt other playback.
                if (svcPlaylist == null || svcPlaylist.size() == 0)
                {
                    // Prepare to play by copying the active playlist to the service.
                    audioService.setPlaylist(playlist);
                    // Every hand-off to the service in this class pairs playerType 3 with turning
                    // auto play off.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // If selected playlist IS service playlist, no need to
                    // copy playlist again, and we may need to update local
                    // playlist with current state of service playlist
                    if (playlist.isSameAs(svcPlaylist))
                    {
                        // Save updated playlist
                        playlist = svcPlaylist;

                        // Set service operating mode and disable auto play
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Update playlist in adapter
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        // The adapter may not exist yet if refreshList has not run. In that case
                        // refreshList later builds it from the adopted playlist.
                        if (adapter != null)
                            adapter.setPlaylist(svcPlaylist);
                    }
                }

                // If we have a track to auto-play, do so
                if (autoPlayTrackIndex >= 0)
                {
                    // The index from the launching intent wins over the generic pending flag. Both
                    // are cleared so the auto-play happens once per launch.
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

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared here; audioService keeps its last reference until
            // onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * This connection is for the audio cache service. In the shown code, only this connection
     * object assigns audioCacheService and audioCacheBound.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Cast the IBinder and get the service reference
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            audioCacheBound = true;
            // The current file is set before preload, so the preload of CACHE_FILE happens after
            // the service knows its working file.
            audioCacheService.setCurrentFile("audio_cache.dat"); //$NON-NLS-1$
            audioCacheService.preload(CACHE_FILE);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            audioCacheBound = false;
            // The reference is dropped along with the bound flag, so nothing keeps using a service
            // that went away.
            audioCacheRef = null;
        }
    };

    /** Controller that blinks the time. */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        // Each tick shows the time if it was hidden and hides it if it was shown. Ticks arrive
        // from BlinkController between start and stop, which makes the paused time blink.
        @Override
        public final void run()
        {
            // Toggle blink
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE :
                        View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Refreshes the seek bar and time label from the service and re-posts itself every 1000 ms
     * while the service is playing. Once playback pauses or stops, the loop ends on its own
     * because the re-post is skipped. With no seek bar, the loop is carried on timeCurrentView
     * instead.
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
                    // The service returns -1 when it has no position. The label then falls back to
                    // "0:00" instead of formatting -1.
                    int progress = audioService.getPosition();
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(progress);
                        setTimeText("0:00"); //$NON-NLS-1$
                    }
                    // Posting on the seek bar ties the callback to that view, and the next run
                    // reads a fresh position, so successive runs track playback.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00"); //$NON-NLS-1$
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Lower-cases the fixed prefix and appends "_event", giving "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Maps the three RingtoneManager types to user-facing labels used in toasts. Any other value
     * throws IllegalArgumentException, so callers must pass only TYPE_RINGTONE, TYPE_NOTIFICATION
     * or TYPE_ALARM.
     */
    private String getTypeLabel(int ringtoneType)
    {
        int resId;
        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType); //$NON-NLS-1$
        }
        return getString(resId);
    }

    /**
     * Builds the share text for one track. The title is followed by the non-empty artist, album
     * and year in brackets, separated by commas, and remote items get their URI appended. For
     * example, title "Song", artist "Band" and year "1995" with no album give "Song (Band, 1995)".
     * An item without a title falls back to its URI, and a null item yields an empty track string.
     * The result is always wrapped in the listening_to format string.
     */
    private String buildNowPlaying(AudioItem item)
    {
        String trackString = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is opened only when at least one detail exists, so a title with no
                // details stays bare, with no "()".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title = title + " (";

                    // The chain puts commas only between present parts. Album plus year without an
                    // artist gives "(Album, 1995)", and a year alone gives "(1995)".
                    if (hasArtist)
                    {
                        title = title + artist;
                        if (hasAlbum)
                            title = title + ", " + album;
                        if (hasYear)
                            title = title + ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        title = title + album;
                        if (hasYear)
                            title = title + ", " + year;
                    }
                    else if (hasYear)
                        title = title + year;

                    title = title + ")";
                }

                // Append the station URL for Shoutcast items
                if (item.isRemote())
                {
                    // A space separates the title and URL only if the title is non-empty.
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }

                trackString = title;
            }
            else
            {
                // The track doesn't have a title, so fall back to the URI.
                String uri = item.uri;
                // A null or empty URI leaves trackString as "", so listening_to is formatted with
                // an empty argument.
                if (uri != null && uri.length() > 0)
                    trackString = item.uri;
            }
        }

        // The listening_to resource takes one argument, the track string built above.
        return getString(R.string.listening_to, trackString);
    }

    /**
     * Starts setting a ringtone, notification or alarm sound from the track at trackIndex. Without
     * storage write permission, it records the request and either shows a rationale dialog first
     * or asks the system directly, and then returns; onRequestPermissionsResult resumes the work
     * later. With the permission already granted, it calls setRingtone at once and clears the
     * pending state.
     */
    private void requestStorage(int ringtoneType, int trackIndex)
    {
        // Maintain state about what we are trying to do in case we
        // end up waiting for user interaction for access permission.
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = trackIndex;

        // The check runs on every call, because the user can revoke the permission while the app
        // runs.
        final int writePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writePermission != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says a rationale is due, the user sees an explanation and must
            // confirm before the system prompt appears.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // showConfirm wires the same listener to both buttons, so this switch separates OK
                // from Cancel by the button constant.
                showConfirm(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton)
                            {
                                switch(whichButton)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type (1, 2 or 3).
                                        // onRequestPermissionsResult switches on that code to pick
                                        // the ringtone kind.
                                        ActivityCompat.requestPermissions(
                                                Radio112558.this, new String[]
                                                        {
                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                        },
                                                pendingPermissionType);
                                        break;
                                    default:
                                        // Declining clears both pending values, so a later
                                        // permission result cannot act on a stale track.
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });

            }
            else
            {
                // Request the permission. The result will be received in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                        new String[]
                                {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                },
                        ringtoneType);
            }
            // After a prompt has been shown or requested, the ringtone work must not run yet; it
            // continues in onRequestPermissionsResult.
            return;
        }

        // Make the request immediately
        switch (ringtoneType)
        {
            // These are the local codes that the context-menu groups and permission request codes
            // use. 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. Other
            // values do nothing, but the pending state is still cleared below.
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        // Finished
        pendingPermissionType = -1;
        // Resetting here keeps onActivityResult from replaying a request that has already
        // completed.
        pendingPermissionTrack = -1;

    }

    /**
     * Checks external storage, the playlist, the track index, that the track is not a live stream,
     * and, for ringtones only, that the device has a phone. It then passes the item, the playlist
     * folder and the type to SetRingtoneService. Each failed check shows a long toast and stops.
     * The service reports back through broadcasts that SetRingtoneReceiver listens for.
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            // Make sure we have a playlist
            if (playlist != null)
            {
                // Get a reference to the selected track
                AudioItem trackItem = null;
                if (playlist.isValidIndex(trackIndex))
                    trackItem = playlist.getItem(trackIndex);

                if (trackItem != null)
                {
                    // A live stream has no fixed file that could become a sound. The toast names
                    // the sound kind through getTypeLabel.
                    if (trackItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The phone check blocks only TYPE_RINGTONE; notification and alarm sounds are
                    // still allowed on devices without a phone.
                    if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The extras carry the AudioItem, the playlist folder and the RingtoneManager
                    // type under SetRingtoneService keys.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", trackItem); //$NON-NLS-1$
                    intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder); //$NON-NLS-1$
                    intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType); //$NON-NLS-1$
                    startService(intent);
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Compares against the literal "mounted", which is the value of Environment.MEDIA_MOUNTED. Any
     * other storage state, including read-only, counts as not mounted.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return "mounted".equals(state); //$NON-NLS-1$
    }

    /**
     * Settings.System.canWrite exists only from API 23 (M). Earlier versions grant the right at
     * install time, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Records the pending ringtone request and asks the user to confirm. On confirm, it opens the
     * system's write-settings screen for this package with request code 50, and onActivityResult
     * then continues with requestStorage. Cancelling or declining clears the pending request.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex)
    {
        // Maintain state about what we are trying to do in case we
        // end up waiting for user interaction for access permission.
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = trackIndex;

        showConfirm(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton)
                    {
                        switch(whichButton)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings page for this specific
                                // package rather than the general list.
                                intent.setData(Uri.parse("package:com.zalrabex.music90s.radio")); //$NON-NLS-1$
                                // Request code 50 is what onActivityResult matches when the
                                // settings screen closes.
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * The write-settings screen returns no useful result code, so case 50 checks canWriteSettings
     * again. If the user granted the right and a request is still pending, the flow moves on to
     * the storage permission step. Otherwise the pending request is dropped. The superclass always
     * sees the result as well.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            case 50:
                // The pending pair is checked because dialogs or other result paths may already
                // have cleared it.
                if (canWriteSettings())
                {
                    // If we still have a pending permission request,
                    // go ahead and launch the request now.
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                        requestStorage(pendingPermissionType, pendingPermissionTrack);
                }
                else
                {
                    // Finished
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request codes 1, 2 and 3 come from requestStorage and name the sound kind. When the
     * permission is granted, setRingtone uses the remembered track. An empty grantResults array,
     * which the platform can deliver when a request is interrupted, counts as denied. Other codes
     * go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case 1:
                // pendingPermissionTrack was stored before the prompt; the track index does not
                // travel with the request code.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                break;
            // Requests this class did not start are left to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Finished
        pendingPermissionType = -1;
        // The pending pair is cleared whatever the outcome or request code.
        pendingPermissionTrack = -1;
    }

    /**
     * Null or empty text is ignored. Otherwise one lazily created short Toast gets the new text
     * and is shown again.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Builds an OK/Cancel dialog where both buttons share one click listener, so callers must
     * switch on the button constant. Dismissing it with back or a touch outside calls
     * cancelListener instead, which is why callers pass both.
     */
    private void showConfirm(String message, DialogInterface.OnClickListener listener,
                             DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The playlist is handed over through a static setter on the manager before the SAVE intent
     * starts the service. The manager reads the playlist from there rather than from the intent,
     * so the setter must run first. The manager confirms with a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio112558.PlaylistManager.action.SAVE", //$NON-NLS-1$
                null, this, Radio112558_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", FILENAME); //$NON-NLS-1$
        Radio112558_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Applies a repeat mode to the service, to this playlist and to the persisted preference, in
     * that order. The service and playlist steps are skipped when they are null, so the preference
     * is written even before anything is loaded. A non-empty text is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text)
    {
        // Update service if it is bound to a playlist
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        // Update playlist (may be null)
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Save new state in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The mode is stored by enum name under REPEAT_MODE in the file that getPrefs
                // opens.
                editor.putString("REPEAT_MODE", repeatMode.name()); //$NON-NLS-1$
                editor.commit();
            }
        }

        // Show reason if given
        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * Applies the shuffle mode to this playlist and, separately, to whichever playlist the service
     * holds, which may be a different object or a different playlist. It then stores the mode
     * under PLAYLIST_MODE and shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text)
    {
        // Update playlist (may be null)
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        // Update service if it is bound to a playlist
        if (audioService != null)
        {
            // This local name shadows the field, so the lines below change the service's playlist,
            // not the activity's.
            Playlist playlist = audioService.getPlaylist();
            if (playlist != null)
                playlist.shuffleMode = shuffleMode;
        }

        // Save new state in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name()); //$NON-NLS-1$
                editor.commit();
            }
        }

        // Show reason if given
        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * Pause is shown only when the service is playing and the playlist it plays is this one; play
     * is shown in every other case. Example: the service is playing another station's playlist, so
     * isPlaying is true but isPlaylistPlaying is false, and the play button stays visible.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        boolean show = isPlaying && isPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * Marks the index as current so prev and next work from it, looks the item up through the
     * adapter, and then syncs the service to this playlist and starts a PLAY intent with the
     * index. If the service is not bound yet, it also binds, and onServiceConnected then refreshes
     * the label. An unknown index or a null service does nothing beyond the setCurrentIndex.
     */
    private void playTrack(int index)
    {
        // Set the playlist so that prev / next work
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // Get a reference to the track
        AudioItem item = null;
        // The lookup goes through the adapter, so recyclerView must already be set, which onCreate
        // does.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            item =  (AudioItem)adapter.getItem(index);

        // Start playing the track
        if (item != null && audioService != null)
        {
            // Set the playlist in the service so they stay in sync
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // The action string and class come from the service instance, so the intent reaches
            // the running service.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", index); //$NON-NLS-1$
            startService(intent);
            // Nulling the cached title view makes updateNowPlaying look the view up again and
            // rewrite the title with the service's now-playing text.
            trackTitleView = null;

            // The intent passed to bindService already carries the play action. BIND_AUTO_CREATE
            // creates the service if it is not running.
            if (!audioServiceBound)
            {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateNowPlaying();
        }
    }

    /**
     * Does nothing unless the service plays this playlist. If the service is active, it refreshes
     * the title (only when the title view reference has been cleared), the time, and the
     * one-second progress loop. Otherwise the time reads 0:00. The play and pause buttons are
     * updated in every case that passes the first check.
     */
    private void updateNowPlaying()
    {
        if (audioService != null && isPlaylistPlaying())
        {
            if (audioService.isActive())
            {
                // A held view reference means the title is already current, so the service's text
                // is written only after something cleared the reference, as playTrack and onStop
                // do.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int progress = audioService.getPosition();
                if (progress != -1)
                    setTimeText(TimeFormatter.format(progress));
                else
                    setTimeText("0:00"); //$NON-NLS-1$
                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    // Removing first keeps repeated calls from starting parallel progress loops
                    // that would each post every second.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else
                setTimeText("0:00"); //$NON-NLS-1$

            // Runs even when the service is inactive, so a stopped service shows the play button.
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Builds a fresh playlist description from the fixed path, the current shuffle mode and repeat
     * OFF, and passes it to the manager through the static setter. It then sends an EXPAND intent
     * with the four track resource arrays and asks the manager to save after expanding. The
     * manager answers with PLAYLIST_EXPANDED or ERROR, and either one hides the refresh progress
     * shown here.
     */
    private void expandPlaylist()
    {
        // Instruct service to expand list
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio112558.PlaylistManager.action.EXPAND", //$NON-NLS-1$
                null, getApplicationContext(), Radio112558_PlaylistManager.class);

        // Describe the playlist to expand and hand it to the playlist manager.
        Playlist.PlaylistExpander playlist = new Playlist.PlaylistExpander(this);
        // The path string ties the expanded playlist to the same identity as the one onCreate
        // builds from static resources, so both describe the same playlist.
        playlist.path = "Radio112558/radio_playlist_406541_432666_112558"; //$NON-NLS-1$
        playlist.source = Playlist.PlaylistSource.AUTOMATIC;
        playlist.shuffleMode = getCurrentShuffleMode();
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.ownerClassName = getClass().getName();
        // Set before startService, because the manager reads the playlist to expand from this
        // static slot.
        Radio112558_PlaylistManager.setCurrentPlaylist(playlist.build());

        // Pass explicit intent parameters
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", //$NON-NLS-1$
                R.array.Radio112558_track_files);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", //$NON-NLS-1$
                R.array.Radio112558_track_titles);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", //$NON-NLS-1$
                R.array.Radio112558_track_descriptions);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", //$NON-NLS-1$
                R.array.Radio112558_track_types);

        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", FILENAME); //$NON-NLS-1$
        // The manager saves to FILENAME after expanding, so the next startPlaylistLoad can find
        // the result.
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true); //$NON-NLS-1$

        // Start the service
        startService(intent);

        // Show progress spinner
        showRefreshProgress();
    }

    /**
     * Binds the playlist to the list, creating the PlaylistAdapter on first use and swapping the
     * playlist afterwards. It then restores the saved scroll position and consumes any pending
     * auto-play. Auto-play runs only when the service is stopped, or paused on another playlist,
     * so reopening the screen does not restart or interrupt this playlist's playback.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        // Create or update adapter
        if (recyclerView.getAdapter() == null)
        {
            // The activity is passed three times: as the context, as the TrackClickListener and as
            // the ContextMenuListener.
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_radio112558);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restoring after the adapter is set means the saved index refers to rows that exist.
        restoreScroll();

        // If we have a track to auto-play, do so
        if (playlist != null && audioService != null)
        {
            // The pending flags are cleared even when playback is skipped, so the auto-play
            // request is consumed once.
            if (autoPlayTrackIndex >= 0)
            {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Only play automatically if the service is stopped, or paused on a different playlist
                if (audioService.isStopped() || (audioService.isPaused() &&
                        !isSamePlaylist))
                    playTrack(autoPlayTrackIndex);
                // Cleared here so onServiceConnected does not try the same auto-play again.
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Only play automatically if the service is stopped, or paused on a different playlist
                if (audioService.isStopped() || (audioService.isPaused() &&
                        !isSamePlaylist))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Returns the shared preferences that we use in this Activity.
     *
     * @return the preferences
     */
    private SharedPreferences getPrefs()
    {
        // The preferences file is named by a fixed string, not by this class, so REPEAT_MODE and
        // PLAYLIST_MODE are shared with any activity that opens the same file. It is separate from
        // the per-activity getPreferences file that restoreScroll and saveListState use.
        return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", Context.MODE_PRIVATE); //$NON-NLS-1$
    }

    /**
     * Gets the current shuffle mode.
     *
     * @return the current shuffle mode (if nothing is found, this value is
     * SEQUENTIAL)
     */
    private Playlist.ShuffleMode getCurrentShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Reads listIndex from this activity's own preferences, defaulting to 0, and scrolls the list
     * there. Nothing happens before layoutManager exists.
     */
    private void restoreScroll()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0); //$NON-NLS-1$
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Saves the first fully visible row plus the playlist's playerState and current index into
     * this activity's preferences. The save happens only when the layout manager exists, and the
     * player fields only when a playlist exists.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            // NO_POSITION happens when no row is fully visible, for example with an empty list. It
            // is stored as 0 so restoreScroll gets a valid index.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            // Save list view
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index); //$NON-NLS-1$
                    if (playlist != null)
                    {
                        // playerState is stored by enum name.
                        editor.putString("playerState", //$NON-NLS-1$
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex()); //$NON-NLS-1$
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to load FILENAME, rejecting a saved copy older than maxAge milliseconds.
     * The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver expand instead.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio112558.PlaylistManager.action.LOAD", //$NON-NLS-1$
                null, this, Radio112558_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", FILENAME); //$NON-NLS-1$
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge); //$NON-NLS-1$
        startService(intent);
    }

    /**
     * A null source is never new. Any other source is new unless it equals lastBadHtml, the one
     * source remembered as bad and restored from the saved state.
     */
    private boolean isNewSource(String source)
    {
        return source != null && !source.equals(lastBadHtml);
    }

    /**
     * This is the end of a track info lookup. It clears the task and the pending item, then posts
     * the UI work, which closes progress dialog 3, fills the trackInfo fields from the result and
     * opens result dialog 2. onPrepareDialog case 2 reads those fields. The lookup tasks'
     * callbacks reach it through showLiveTrackInfo.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackResult)
    {
        // Track done
        trackInfoTask = null;
        pendingTrackItem = null;

        // Update UI
        if (uiHandler != null)
        {
            // The work is posted through uiHandler so dialogs and fields are touched on the UI
            // thread, whatever thread delivered the result.
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Dismiss progress dialog
                    removeDialog(3);

                    // Holds the stream status lines that appear in the dialog's stream section.
                    String shoutcast;

                    // TrackInfo2.empty() is compared by reference. A failed or empty lookup shows
                    // only the item's title, with no stream section.
                    if (trackResult != null && trackResult != TrackInfo2.empty())
                    {
                        // The platform line separator joins the title and status lines.
                        String separator = System.getProperty("line.separator"); //$NON-NLS-1$
                        // A non-empty song title is added below the item title after a blank line.
                        // For example, "Station" and "Tune" become "Station", a blank line, then
                        // "Tune". An empty song title leaves just "Station".
                        trackInfoTitle = trackResult.getSongTitle().length() > 0
                                ? item.title + separator + separator + trackResult.getSongTitle()
                                : item.title;

                        // Any nonzero status value counts as online.
                        shoutcast = getString(trackResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // Each status line is appended after a separator. The current-listeners
                        // line takes two format arguments, current and unique, and the other lines
                        // take one value each.
                        shoutcast += separator + getString(R.string.metadata_current_listeners,
                                trackResult.currentListeners, trackResult.uniqueListeners);
                        shoutcast += separator + getString(R.string.metadata_peak_listeners, trackResult.peakListeners);
                        shoutcast += separator + getString(R.string.metadata_max_listeners, trackResult.maxListeners);
                        shoutcast += separator + getString(R.string.metadata_bitrate, trackResult.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    // Save results to instance state
                    trackInfoShoutcast = shoutcast;
                    // Lookups here never fill artist, album or year. Setting them to "" makes
                    // onPrepareDialog hide those sections, instead of showing values left over
                    // from an earlier lookup.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result starts at the top of the dialog's scroll view.
                    trackInfoScrollY = 0;

                    // Display results to user
                    showingTrackInfo = true;
                    // The flag is set before showDialog so that onPrepareDialog case 2 fills the
                    // views, because it checks showingTrackInfo.
                    showDialog(2);

                    isNewSource(item.uri);
                }
            });
        }
    }

    /**
     * These static helpers give the lookup callbacks access to this activity's package-private
     * state without holding a reference of their own.
     */
    static void showLiveTrackInfo(Radio112558 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    /**
     * Clears the running lookup task, for example when the task ends without calling
     * showTrackInfo.
     */
    static void clearTrackInfoTask(Radio112558 radio) {
        radio.trackInfoTask = null;
    }

    /**
     * Clears the item being looked up, so the state saved on rotation will not restart its lookup.
     */
    static void clearPendingTrackInfoItem(Radio112558 radio) {
        radio.pendingTrackItem = null;
    }

    /**
     * Resets the saved dialog scroll offset to the top.
     */
    static void resetTrackInfoScroll(Radio112558 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * The view fields below are looked up lazily with findViewById and may be null when the
     * controls layout lacks a view. Every use checks for null, and onStop clears some of them so
     * the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * True while the track info dialog should show its content. It is saved across recreation,
     * cleared by the dialog's OK and cancel, and it picks the playlist-load age in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * Remembers a refresh spinner requested before the options menu existed. onCreateOptionsMenu
     * starts the spinner once the refresh item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item stays in the menu. It is set for expandable playlists
     * and survives recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Title and type reported to the base activity's analytics hooks.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio112558_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio"; //$NON-NLS-1$
    }

    /**
     * Returning false leaves window colouring to the base activity's default handling.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The parent activity class names come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The base activity calls this to set the layout. The radio controls are inflated later in
     * onCreate from a ViewStub inside this layout.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the radio menu. When showShareAction is set, share is promoted to an always-visible
     * action with its icon; otherwise it is removed. The refresh item is kept only when
     * needRefreshAction is set, and its reference is stored so showRefreshProgress can expand it.
     * A spinner requested earlier is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        // The menu can be rebuilt at any time, so refreshMenuItem is re-read or nulled on every
        // build to avoid holding an item from an old menu.
        if (needRefreshAction)
        {
            // Get a reference to the refresh menu item
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Start the refresh progress if it should be running
            if (startProgressWhenReady)
                showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // This passes the inflater and false to the base activity's three-argument overload, which
        // finishes building the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. If the menu has not been
     * built yet, it only records the request in startProgressWhenReady, and onCreateOptionsMenu
     * replays it.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Collapses the spinner if the item exists and always clears the deferred flag, so a later
     * menu build does not start a spinner that is no longer wanted.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the content ad into the same container that onCreate fills.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running track info lookup so its result does not arrive for a destroyed
     * activity. It also drops the pending item and the service reference before the base class
     * tears down.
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar menu. Refresh saves the list position and re-expands the playlist.
     * Repeat modes require a playlist, stop asks the service to stop, and share builds text from
     * the service's now-playing item or from this playlist's current item. Items left unhandled
     * fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int itemId = item.getItemId();

        boolean handled = false;

        switch(itemId)
        {
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can restore it
                // when PLAYLIST_EXPANDED arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The shuffle cases leave handled false, so the superclass also receives these items
            // after the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // With no playlist, handled stays false and the superclass gets the item.
            case R.id.repeat_mode_off:
                // Set the mode
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                // Set the mode
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                // Set the mode
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Stop is sent as an intent to the running service's class. handled is set even when
            // no service is bound.
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                handled = true;
                break;

            // The goto item only shows a toast and never scrolls.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The share text prefers the service's live now-playing text, ignoring the placeholder
            // no_track string. For remote items it appends the stream URI. Without an active
            // service, it describes this playlist's current item. The last fallback names the
            // station by stationId.
            case R.id.share:
                String trackString = "";

                // Get information about the things to share
                if (audioService != null && audioService.isActive())
                {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is excluded, so it never appears as a shared title.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                        trackString = getString(R.string.listening_to, title);

                    // Append the station URL for Shoutcast items
                    AudioItem currentItem = audioService.getCurrentItem();
                    // The URI is appended even when the title was empty, so the share can be just
                    // the stream address.
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (trackString.length() > 0)
                            trackString += " ";
                        trackString += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    trackString = buildNowPlaying(playlist.getCurrentItem());

                // Use the station name if nothing was found to be playing.
                if (trackString.length() == 0)
                    trackString = getString(R.string.listening_to, StationNames.getName(this, stationId));

                // Launch intent to have user share app
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                // A plain-text ACTION_SEND lets the user pick any app that accepts text.
                intent.setType("text/plain"); //$NON-NLS-1$
                intent.putExtra(android.content.Intent.EXTRA_TEXT, trackString);
                startActivity(intent);

                handled = true;
                break;
        }

        // If we didn't handle the message in the switch,
        // let the parent call process it
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Sets up the controls and the list, then restores saved dialog and menu state. An auto-play
     * index is read from the launching intent only on a fresh start. Finally it chooses how to get
     * the playlist: when the manager is idle, an expandable playlist is loaded through the manager
     * and a static one is built from resources at once; when the manager is already busy, the
     * screen waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title (other toolbar initialization is done in AndromoActivity)
        setToolbarTitle(R.string.Radio112558_activity_title);

        // The radio control bar comes from a ViewStub. If inflation returns nothing, the stub is
        // hidden so the controls take no space.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated layout keeps its own root id instead of taking one from the
            // stub.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
        }

        // The buttons are found after the stub is inflated, because they live inside the inflated
        // controls.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // onCreate expects the recycler to be in the layout. Later code calls
        // recyclerView.getAdapter without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Find the station if we don't already have one
        if (stationId == -1)
            stationId = StationNames.getDefaultIndex(this);

        // Records whether a track info dialog or lookup was in progress before recreation. When it
        // was, the playlist load accepts a saved copy of any age.
        boolean restoredTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo"); //$NON-NLS-1$
            restoredTrackInfo = showingTrackInfo;

            // The known-bad source survives recreation, so isNewSource keeps skipping it.
            lastBadHtml = savedInstanceState.getString("LastBad7Html"); //$NON-NLS-1$

            // Restore the track we were getting info for, if any
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo"); //$NON-NLS-1$
            // A restored pending item means progress dialog 3 will be prepared again, and
            // onPrepareDialog case 3 restarts the lookup.
            if (pendingTrackItem != null)
                restoredTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle"); //$NON-NLS-1$
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum"); //$NON-NLS-1$
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist"); //$NON-NLS-1$
            trackInfoYear = savedInstanceState.getString("TrackInfoYear"); //$NON-NLS-1$
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast"); //$NON-NLS-1$
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription"); //$NON-NLS-1$

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0); //$NON-NLS-1$

            // Restore data
            statusText = savedInstanceState.getString("StatusText"); //$NON-NLS-1$
            // The saved title is shown at once, before the service reconnects and refreshes it.
            if (statusText != null)
                setTrackTitle(statusText);

            // Restore UI state
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady"); //$NON-NLS-1$
            // Menu state is restored so that onCreateOptionsMenu keeps or removes the refresh item
            // as before.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction"); //$NON-NLS-1$
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable"); //$NON-NLS-1$
        }

        // Check for a track to auto-play
        Intent intent = getIntent();
        // After recreation the launch intent is unchanged, so reading it again would replay the
        // auto-play. The index is therefore taken only when there is no saved state.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1); //$NON-NLS-1$
            intent.getBooleanExtra("fromNotification", false); //$NON-NLS-1$
        }

        // Only an explicit index from the intent can trigger auto-play from onCreate; the generic
        // pending flag is cleared.
        autoPlayPending = false;

        // Decide if we should load the playlist from the playlist manager or
        // local resources.
        if (!Radio112558_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Should this playlist should be expandable?
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio112558_track_types,
                    R.array.Radio112558_track_files);

            // An expandable playlist is loaded from the manager's saved file. The refresh menu
            // item is enabled so the user can re-expand it.
            if (playlistExpandable)
            {
                // Show refresh button
                needRefreshAction = true;

                // Load the saved playlist, accepting any age when restoring track info
                long maxAge;
                if (!showingTrackInfo && !restoredTrackInfo)
                    maxAge = 86400000L;
                else
                    maxAge = 0;

                // The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when no
                // saved copy is young enough, and the receiver then expands.
                startPlaylistLoad(maxAge);
            }
            else
            {
                // Load the playlist from local static resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same path that expandPlaylist uses, so both build the same playlist
                // identity.
                builder.path = "Radio112558/radio_playlist_406541_432666_112558"; //$NON-NLS-1$
                builder = builder.addTracks(
                        this, R.array.Radio112558_track_files,
                        R.array.Radio112558_track_titles,
                        R.array.Radio112558_track_descriptions,
                        R.array.Radio112558_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getCurrentShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                // A static playlist is ready at once, so refreshList runs right away without
                // waiting for any broadcast.
                playlist = builder.build();

                // Refresh screen and status
                refreshList();
            }
        }
        else
        {
            // The manager is already loading or expanding for an earlier instance. Only a fresh
            // start recomputes expandability, because a recreated one restored both flags from the
            // Bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio112558_track_types,
                        R.array.Radio112558_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is expanding, the spinner is shown, or deferred until the menu
            // exists, and PLAYLIST_EXPANDED or ERROR hides it.
            if (Radio112558_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Volume keys adjust the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into its container on every creation.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display rotation is recorded at creation time.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Get theme related values
        int defaultTextColor = -1;
        // -1 tells applyToolbarColors to read the text colour from the toolbar theme.
        applyToolbarColors(defaultTextColor);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The list position and playlist state are saved on every pause, so a later restoreScroll
     * returns to the same row.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * This is called when this Activity becomes active again.
     */
    @Override
    protected void onRestart()
    {
        // Runs when the activity comes back from being stopped. For expandable playlists, it
        // refreshes ads and resumes the manager's work. An EXPANDED status is expanded again, and
        // a SAVED result is reloaded from disk if it is at most 86,400,000 ms (24 hours) old.
        // Other statuses do nothing.
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio112558_PlaylistManager.getStatus(this);

            // EXPANDED here means the manager holds an expanded list that was not saved, so
            // expandPlaylist rebuilds and saves it.
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();

            // If the expanded result has been saved, load it from disk.
            else if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(86400000L);
        }
    }

    /**
     * Records that the instance is being kept across a configuration change. onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds to AudioService unless a bind is done or pending, and registers the three local
     * receivers, each only if not already registered. It then refreshes the now-playing display.
     * onStop undoes each step, so the pair must stay balanced.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is re-read on each start, so a preference change applies when returning
        // to the screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to audio service if it isn't already
        if (!audioServiceBound && !audioServiceBinding)
        {
            // Set binding state
            audioServiceBinding = true;

            // Start and bind to service
            Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START", //$NON-NLS-1$
                    null, this, AudioService.class);
            // The bind intent carries the START action and player type 3. bindService with
            // BIND_AUTO_CREATE creates the service if needed, and onServiceConnected finishes the
            // setup.
            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3); //$NON-NLS-1$
            bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Start receiving state change messages from audio service
        if (audioServiceReceiver == null)
        {
            // This filter covers every broadcast AudioServiceReceiver handles; an action left out
            // here would never reach it.
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED"); //$NON-NLS-1$
            filter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED"); //$NON-NLS-1$
            filter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED"); //$NON-NLS-1$
            filter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED"); //$NON-NLS-1$
            filter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR"); //$NON-NLS-1$
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            // LocalBroadcastManager delivers only broadcasts sent inside this process.
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Start receiving notifications of new ringtones
        if (setRingtoneReceiver == null)
        {
            // Ringtone results from SetRingtoneService arrive on these two actions.
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET"); //$NON-NLS-1$
            filter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR"); //$NON-NLS-1$
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Start receiving playlist manager messages
        if (playlistManagerReceiver == null)
        {
            // These are the five playlist manager outcomes that PlaylistManagerReceiver handles.
            IntentFilter filter = new IntentFilter(
                    "com.zalrabex.music90s.radio.Radio112558.PlaylistManager.broadcast.PLAYLIST_LOADED"); //$NON-NLS-1$
            filter.addAction("com.zalrabex.music90s.radio.Radio112558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); //$NON-NLS-1$
            filter.addAction("com.zalrabex.music90s.radio.Radio112558.PlaylistManager.broadcast.PLAYLIST_SAVED"); //$NON-NLS-1$
            filter.addAction("com.zalrabex.music90s.radio.Radio112558.PlaylistManager.broadcast.PLAYLIST_EXPANDED"); //$NON-NLS-1$
            filter.addAction("com.zalrabex.music90s.radio.Radio112558.PlaylistManager.broadcast.ERROR"); //$NON-NLS-1$
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Update now playing and buttons
        updateNowPlaying();
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static helper with the fixed key.
        return parentChecker.isReachable(this, "material"); //$NON-NLS-1$
    }

    /**
     * Tears down what onStart set up. It saves an expandable playlist unless the manager is
     * already saving or expanding it, cancels the cache reconcile task, unbinds the service,
     * unregisters the three receivers, drops cached views, stops the progress loop and hides the
     * spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Save the expandable playlist unless the manager is busy with it
        if (playlistExpandable)
        {
            // The save is skipped while the manager is saving or expanding, so this older copy
            // does not overwrite the manager's current work.
            if (!Radio112558_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        // cancel(true) may interrupt the background loop, and its isCancelled checks end it early.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Unbind from the audio service
        if (audioServiceBound)
        {
            // Unbinding only when bound avoids the IllegalArgumentException that unbindService
            // throws for a connection that is not registered.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // Stop receiving state change messages
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop receiving ringtone messages
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Stop receiving message from Playlist Manager
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleanup
        trackTitleView = null;
        // Removing the callback stops the one-second progress loop while the screen is hidden.
        // onStart's updateNowPlaying restarts it.
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressUpdater);
        seekBar = null;

        // The spinner is collapsed and the deferred request cleared, so it does not reappear on a
        // stale menu.
        hideRefreshProgress();
    }

    /**
     * The base activity calls this once a toolbar colour is known. A swatch other than -1 colours
     * the music controls background. The text colour is applied to the controls either way, and -1
     * makes applyToolbarColors read the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
        {
            toolbarSwatchColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarSwatchColor);
        }
        applyToolbarColors(textColor);
    }

    /**
     * Saves only the state onCreate restores: the track info dialog contents and scroll offset,
     * the pending lookup item, the known-bad source, the menu flags, expandability and the title
     * text. Scroll is read from the live dialog view only while the dialog is showing. Otherwise
     * the stored trackInfoScrollY is left out and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The item is Parcelable, so a lookup in progress can be restarted after recreation.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem); //$NON-NLS-1$
        outState.putString("LastBad7Html", lastBadHtml); //$NON-NLS-1$
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo); //$NON-NLS-1$

        // The scroll offset is written only while the dialog is showing and its view exists.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY); //$NON-NLS-1$
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle); //$NON-NLS-1$
        outState.putString("TrackInfoAlbum", trackInfoAlbum); //$NON-NLS-1$
        outState.putString("TrackInfoArtist", trackInfoArtist); //$NON-NLS-1$
        outState.putString("TrackInfoYear", trackInfoYear); //$NON-NLS-1$
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast); //$NON-NLS-1$
        outState.putString("TrackInfoDescription", trackInfoDescription); //$NON-NLS-1$

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady); //$NON-NLS-1$
        outState.putBoolean("NeedRefreshAction", needRefreshAction); //$NON-NLS-1$
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable); //$NON-NLS-1$

        // statusText mirrors the title label through setTrackTitle, so the title survives
        // recreation.
        outState.putString("StatusText", statusText); //$NON-NLS-1$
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

    /** This is called immediately before user is leaving this Activity. */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Routes the control buttons. Play syncs the service to this playlist and plays its current
     * track. Pause and stop are sent to the service. Prev and next go to the service when it plays
     * this playlist, and otherwise only move this playlist's cursor and redraw the list. The
     * shuffle and repeat indicators cycle their modes with a toast.
     */
    @Override
    public void onClick(View v)
    {

        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The service receives this playlist before the play intent, so the track
                    // index refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // Without a playlist, index 0 is sent.
                    int param = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", param); //$NON-NLS-1$
                    intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3); //$NON-NLS-1$
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
            }
            else if (id == R.id.prev)
            {
                // If this playlist is playing, let the service go back;
                // otherwise just move the current track of the playlist.
                if (isPlaylistPlaying())
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                else
                {
                    if (playlist != null)
                    {
                        // When nothing of this playlist is playing, prev only moves the selection,
                        // and the adapter redraw shows the new current row.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // If this playlist is playing, let the service advance;
                // otherwise just move the current track of the playlist.
                if (isPlaylistPlaying())
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                else
                {
                    if (playlist != null)
                    {
                        // MANUAL marks the advance as coming from the user.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // There are 2 shuffle modes only, so just toggle them
                if (getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // repeatModeOf accepts the possibly null playlist. The cycle is OFF, then
                // ONE_TRACK, then ALL_TRACKS, then back to OFF, each with its own toast.
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                switch(repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Builds a row's context menu. The group id is the action code that onContextItemSelected
     * switches on, and the item id is the track index. For example, group 6 with item 4 means show
     * track info for track 4. Invalid indexes get no menu entries.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // The track info entry is added only when the item exists; otherwise the header
                // falls back to a generic title.
                menu.add(6, trackIndex,
                        Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs a phone. Notification, alarm and share depend only on
            // their flags.
            if (showRingtoneMenu && hasPhone())
                menu.add(1, trackIndex,
                        Menu.NONE, R.string.audio_context_menu_ringtone);
            if (showNotificationMenu)
                menu.add(2, trackIndex,
                        Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (showAlarmMenu)
                menu.add(3, trackIndex,
                        Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (showShareMenu)
                menu.add(4, trackIndex,
                        Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Reports whether the device has telephony. A missing TelephonyManager counts as having a
     * phone, so only PHONE_TYPE_NONE rules it out.
     */
    private boolean hasPhone()
    {
        TelephonyManager telephonyManager
                = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Decodes a context menu choice: the group id selects the action and the item id is the track
     * index. Groups 1 to 3 set sounds through the permission chain, 4 shares, 6 looks up track
     * info, 11 and 12 download to the cache, 13 cancels a download, 14 and 15 play, 16 to 18
     * pause, stop or reset the playing track, and 19 deletes a cached file. Unknown groups, and an
     * item id of -1, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;

        // Get the position of the item in the list
        final int itemId = item.getItemId();
        // An id of -1 carries no track index and is left to the superclass.
        if (itemId != -1)
        {
            final int groupId = item.getGroupId();
            switch(groupId)
            {
                case 6:
                    // Show track info
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null)
                        {
                            // The item is stored before showDialog, because onPrepareDialog case 3
                            // reads pendingTrackItem to start the lookup.
                            pendingTrackItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Ringtone indicates that the user wants to set the ringtone
                case 1:
                    // Set ringtone if user has enabled menu
                    if (showRingtoneMenu)
                    {
                        // Write settings is needed to set the ringtone
                        if (canWriteSettings())
                            requestStorage(1, itemId);
                        else
                            requestWriteSettings(1, itemId);
                    }
                    break;

                // Notification sound indicates that the user wants to set the notification sound
                case 2:
                    if (showNotificationMenu)
                    {
                        if (canWriteSettings())
                            requestStorage(2, itemId);
                        else
                            requestWriteSettings(2, itemId);
                    }
                    break;

                // Alarm sound indicates that the user wants to set the alarm sound
                case 3:
                    if (showAlarmMenu)
                    {
                        if (canWriteSettings())
                            requestStorage(3, itemId);
                        else
                            requestWriteSettings(3, itemId);
                    }
                    break;

                // Shares one track's text built by buildNowPlaying. A missing playlist or item
                // shows an error toast instead, and the share only starts when an intent was
                // built.
                case 4:
                    if (showShareMenu)
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
                            // Get track item
                            AudioItem trackItem = playlist.getItem(itemId);
                            if (trackItem != null)
                            {
                                String trackString = buildNowPlaying(trackItem);

                                // Use the station name if nothing was found.
                                if (trackString.length() == 0)
                                    trackString = getString(R.string.listening_to,
                                            StationNames.getName(this, stationId));

                                // Launch intent to have user share this item
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain"); //$NON-NLS-1$
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, trackString);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();

                        // Do the sharing if we can
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                // Download the track to the cache and play it when done
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                        {
                            // A fresh id as request code keeps this PendingIntent distinct.
                            // PendingIntent.getService with flags 0 returns an existing one when
                            // the request code and intent match, so reusing a code could hand back
                            // an older intent's extras.
                            int guardId = IdGenerator.nextId();

                            // Get information about the item to cache
                            Playlist playlistCopy = playlist;
                            String title = trackItem.title;

                            // Create the completion intent
                            Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", //$NON-NLS-1$
                                    null, this, AudioService.class);
                            // The completion intent tells AudioService which track of which
                            // playlist to play once the download ends. The manager prefix and the
                            // load intent let the service reload the playlist by itself.
                            intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", itemId); //$NON-NLS-1$
                            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3); //$NON-NLS-1$
                            if (playlistCopy != null)
                                intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", //$NON-NLS-1$
                                        playlistCopy.id);
                            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", //$NON-NLS-1$
                                    Radio112558_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                intent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title); //$NON-NLS-1$

                            // Pass the playlist load intent to the service
                            Intent loadIntent = Radio112558_PlaylistManager.createLoadIntent(this,
                                    FILENAME);
                            // Wraps a manager load of FILENAME as a PendingIntent under its own
                            // request id, so the service can fire it later.
                            PendingIntent playlistLoadIntent = PendingIntent.getService(this,
                                    IdGenerator.nextId(),
                                    loadIntent,
                                    0);
                            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT", //$NON-NLS-1$
                                    playlistLoadIntent);

                            // Create the pending intent
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    guardId, intent, 0);

                            // PendingIntent.getService can return null, in which case the user
                            // sees the audio service error toast.
                            if (pendingIntent != null)
                            {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent with AUTOPLAY true and the completion PendingIntent
                                // starts it.
                                if (audioCacheService != null)
                                    audioCacheService.download(trackItem.uri, false, true, pendingIntent);
                                else
                                {
                                    intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", //$NON-NLS-1$
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", trackItem.uri); //$NON-NLS-1$
                                    intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true); //$NON-NLS-1$
                                    intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", //$NON-NLS-1$
                                            pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                // Queue the track for download to the cache
                case 12:
                {
                    // Queues a download with no auto-play. It applies only to downloadable items
                    // that are not live streams, and uses the direct call when the cache service
                    // is bound.
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                        {
                            String uri = trackItem.uri;

                            Intent intent;
                            // Without a binding, the cache service is started with an intent, so
                            // the download still happens.
                            if (audioCacheService == null)
                            {
                                // Asynchronously download the track to the cache
                                intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", //$NON-NLS-1$
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", uri); //$NON-NLS-1$
                                intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false); //$NON-NLS-1$
                                startService(intent);
                            }
                            else
                                audioCacheService.downloadFile(uri);
                        }
                    }
                    break;
                }

                case 13:
                    // Cancelling needs the bound cache service; without it the choice does
                    // nothing.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null)
                            audioCacheService.cancelDownload(trackItem.uri);
                    }
                    break;

                case 14:
                case 15:
                    // Both groups play the chosen track the same way a row tap does.
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                {
                    if (audioService != null && playlist != null)
                    {
                        // Pause applies only when the service plays this playlist and this row is
                        // its current track, so pausing one row cannot pause a different track.
                        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isSamePlaylist && playlist.isCurrentIndex(itemId))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case 17:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isSamePlaylist && playlist.isCurrentIndex(itemId))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case 18:
                {
                    boolean refreshView = false;
                    if (audioService != null && playlist != null)
                    {
                        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isSamePlaylist && playlist.isCurrentIndex(itemId))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // Resetting the track that is playing stops playback directly first.
                            // setItemSize to 0 then resets the cache entry of its URI.
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                            {
                                String uri = playlist.getUri(itemId);
                                audioCacheService.setItemSize(uri, 0);
                            }
                            refreshView = true;
                        }
                        else
                        {
                            // For any other track, only the cache entry is reset, and the list
                            // redraws only when the cache service is bound.
                            if (audioCacheService != null)
                            {
                                String uri = playlist.getUri(itemId);
                                audioCacheService.setItemSize(uri, 0);
                                refreshView = true;
                            }
                        }

                        // Refresh view if necessary
                        if (refreshView)
                        {
                            // notifyDataSetChanged redraws every row, so each row's cache state is
                            // displayed again.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null)
                        {
                            Intent intent;
                            // Deletion goes through a DELETE intent when the cache service is not
                            // bound, otherwise through a direct call.
                            if (audioCacheService == null)
                            {
                                // Asynchronously ask the cache service to delete the
                                // cached item and its physical file.
                                intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", //$NON-NLS-1$
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", trackItem.uri); //$NON-NLS-1$
                                startService(intent);
                            }
                            else
                                audioCacheService.deleteCachedFile(trackItem.uri);
                        }
                    }
                    break;
                }

                default:
                    // Unknown groups are left to the superclass.
                    handled = false;
                    break;
            }
        }
        else
            handled = false;

        return handled || super.onContextItemSelected(item);
    }

    /**
     * Called by PlaylistAdapter for a row tap. Negative indexes are ignored, and any other index
     * goes to playTrack, which checks it against the adapter.
     */
    @Override
    public void onTrackClick(int trackIndex)
    {
        // Explicitly ignore invalid indexes
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the two managed dialogs. Dialog 2 shows track info and clears showingTrackInfo on OK
     * or cancel. Dialog 3 is an indeterminate progress dialog whose cancel stops the running
     * lookup and removes itself. Their contents are set in onPrepareDialog, because showDialog
     * reuses a created dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id)
        {
            case 2:
                // Create main content view
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Clearing the flag means the dialog will not be restored after
                                // rotation and will not be refilled.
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

            case 3:
                // Dialog 3 shows while a lookup runs. showTrackInfo removes it when the result
                // arrives.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the task and forgets the item. removeDialog discards
                        // the dialog, so the next showDialog(3) creates a new one and
                        // onPrepareDialog starts a new lookup.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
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
     * Fills managed dialogs just before each show. Case 2 copies the trackInfo fields into the
     * dialog: the title falls back to a placeholder, and each other section's heading, line and
     * text are shown only when its value is non-empty. Case 3 starts the lookup for
     * pendingTrackItem: live streams query stream info unless the source is known bad, assets are
     * parsed through a file descriptor, and other items are read from their URI.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case 2:
                // Set the content text
                if (showingTrackInfo && trackInfoView != null)
                {
                    // Set name
                    TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
                    // An empty or null title shows the track_has_no_title string instead of a
                    // blank line.
                    String title = trackInfoTitle;
                    if (view != null)
                        view.setText(title != null && title.length() > 0 ?
                                title : getString(R.string.track_has_no_title));

                    // Set artist
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Heading, divider and text are shown or hidden together, so an empty section
                    // leaves no gap.
                    final boolean hasArtist = trackInfoArtist != null &&
                            trackInfoArtist.length() > 0;
                    if (hasArtist)
                    {
                        // Show line
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        // Show artist
                        if (view != null)
                        {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }

                    // Set album
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView)trackInfoView.findViewById(R.id.album_text);
                    final boolean hasAlbum = trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0;
                    if (hasAlbum)
                    {
                        // Show line
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        // Show album
                        if (view != null)
                        {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }

                    // Set year
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView)trackInfoView.findViewById(R.id.year_text);
                    final boolean hasYear = trackInfoYear != null &&
                            trackInfoYear.length() > 0;
                    if (hasYear)
                    {
                        // Show line
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        // Show year
                        if (view != null)
                        {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }

                    // Set shoutcast info
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    // This section holds the stream status lines built by showTrackInfo.
                    final boolean hasShoutcast = trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0;
                    if (hasShoutcast)
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (view != null)
                        {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }

                    // Set description
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView)trackInfoView.findViewById(R.id.description_text);
                    // The description is the only section that restores scroll, because it is the
                    // one that can be long.
                    final boolean hasDescription = trackInfoDescription != null
                            && trackInfoDescription.length() > 0;
                    if (hasDescription)
                    {
                        // Show line
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        // Show description
                        if (view != null)
                        {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);

                            // Now that the dialog is showing, scroll the description to the correct location
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the dialog lays out its
                            // content. Scrolling before layout would be clamped to 0.
                            if (scrollView != null)
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        // trackInfoScrollY came from the saved state or was reset
                                        // to 0 by showTrackInfo.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // A pending item means a lookup must start. Without one, a callback is posted
                // instead, which covers recreation after the item was cleared.
                if (pendingTrackItem != null)
                {
                    final AudioItem item = pendingTrackItem;
                    // Live streams are queried for stream statistics and never parsed as files.
                    if (item.type.isLiveStream())
                    {
                        // Only query sources that are not known to be bad;
                        // otherwise show the info we have without stream details.
                        if (isNewSource(item.uri))
                        {
                            pendingTrackItem = item;

                            // Launch task that will parse and return
                            // stream information
                            StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new Radio112558$15(this, item));
                            // The task is stored so cancel, onDestroy and the progress dialog can
                            // stop it.
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { item.uri });
                        }
                        else
                            showTrackInfo(item, TrackInfo2.empty());
                    }
                    else
                    {
                        // The item stays pending until the lookup finishes, so a rotation in
                        // between restarts it.
                        pendingTrackItem = item;

                        // Assets are read through a file descriptor; anything
                        // else is read from its URI.
                        if (item.isAsset())
                        {
                            // Assets are opened through AssetManager.openFd and parsed by
                            // MetadataLoader. The callback gets this activity and the item.
                            MetadataLoader parser = new MetadataLoader(new Radio112558$16(this, item));
                            trackInfoTask = parser;
                            try
                            {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty folder is prefixed. Folder "music" and uri "a.mp3"
                                // give "music/a.mp3", while a null or empty folder uses "a.mp3"
                                // alone.
                                String path = folder != null && !"".equals(folder)
                                        ? folder + "/" + fileName : fileName;
                                // openFd throws IOException when the asset is missing or stored
                                // compressed, which leads to the catch below.
                                parser.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            }
                            catch(IOException e)
                            {
                                e.printStackTrace();
                                // On failure the task and item are cleared, so no lookup is left
                                // pending, and a callback is posted on the UI thread.
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (uiHandler != null)
                                {
                                    uiHandler.post(new Radio112558$17(this, item));
                                }
                            }
                        }
                        else
                        {
                            // Launch task that will parse and return
                            // stream information
                            StreamInfoTask infoTask = new StreamInfoTask(new Radio112558$16(this, item));
                            trackInfoTask = infoTask;
                            infoTask.execute(new String[] { item.uri });
                        }
                    }
                }

                // The activity may have been recreated without a pending track.
                else
                {
                    // Nothing to look up. A callback built from this activity is posted to the UI
                    // thread.
                    if (uiHandler != null)
                        uiHandler.post(new Radio112558$18(this));
                }
                break;
        }
    }

    /**
     * Sets the title label and also keeps the text in statusText, which onSaveInstanceState saves.
     * The text is stored even when the view cannot be found.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    /**
     * Finds the time label on first use and writes the text if the label exists.
     */
    private void setTimeText(String currentTime)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(currentTime);
    }

    /**
     * Chooses the controls' text colour and applies it to the play, pause and stop icons and to
     * the title and time labels. A textColor of -1 means it is read from the toolbar theme, and if
     * the theme attribute does not resolve, the previous toolbarTextColor is kept. The accent
     * colour starts as the text colour and is replaced by the theme's accent when the theme
     * resolves.
     */
    private void applyToolbarColors(int textColor)
    {
        int res;

        // If we got a default text color, look it up
        if (textColor == -1)
        {
            res = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // getThemeResId returns 0 when the attribute is not found, and the lookup is then
            // skipped.
            if (res != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, res));
                toolbarTextColor  = textColor;
            }
        }

        // Otherwise use the text color already passed
        else
            toolbarTextColor  = textColor;

        // Find accent color
        toolbarAccentColor = toolbarTextColor;
        // The theme is looked up again here, because the -1 branch is not the only path that needs
        // the accent.
        res = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (res != 0)
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, res), toolbarTextColor);

        // SRC_IN replaces the icons' colour with the text colour while keeping their shape.
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        TextView trackView = (TextView)findViewById(R.id.track_title);
        if (trackView != null)
            trackView.setTextColor(toolbarTextColor);
        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setTextColor(toolbarTextColor);
        view = (ImageView)findViewById(R.id.stop);
        if (view != null)
            view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Brings the current track of the loaded playlist in line with the
     * service's playlist and hands the playlist to the service.
     */
    private void syncWithServicePlaylist(Playlist playlist)
    {
        // Called after the manager delivers a playlist. When the service already plays the same
        // playlist but its playlist object does not match this one, it moves this playlist's
        // current index to the track the service is actually playing, found by the service's
        // index, then by item, then by URI. It copies the service's player state, then hands the
        // playlist to the service. A different playlist that is playing is left alone and this
        // method returns without handing anything over.
        if (audioService != null && playlist != null)
        {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null)
            {
                Playlist.prepare();
                // matches is checked against the activity's field. Callers pass that same field,
                // so the parameter and this.playlist are one object here.
                if (!svcPlaylist.matches(this.playlist))
                {
                    // A different playlist is playing; leave the service alone
                    if (!svcPlaylist.isSameAs(playlist))
                        return;

                    // Find the track the service is playing in this playlist
                    int index = svcPlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service reports as current. Otherwise the item is searched for in the loaded
                    // list.
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            // The search goes by item first and falls back to the URI. If both
                            // fail or no item exists, the index stays -1 and the current index is
                            // left unchanged.
                            index = playlist.indexOf(item);
                            if (index == -1)
                                index = playlist.indexOf(item.uri);
                        }
                        else
                            index = -1;
                    }

                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }

                // The player state is copied whenever the service has a playlist, so list rows
                // show the right state.
                playlist.playerState = audioService.getState();
            }

            // Reached when the service has no playlist, or the same one, so the service always
            // ends up holding the loaded instance.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Receive and process messages from the Audio Service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles AudioService broadcasts, but only while the service plays this playlist;
         * anything else is ignored. STATE_CHANGED updates buttons, time, blink and title per state
         * and redraws the list. POSITION_CHANGED moves the seek bar and time.
         * NOW_PLAYING_TEXT_CHANGED updates the title. ERROR shows its message in the title.
         */
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // If the current playlist isn't playing, ignore all of the following messages
            if (!isPlaylistPlaying())
                return;

            // Handle state changed message
            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) //$NON-NLS-1$
            {
                // The state arrives as an enum name in a string extra.
                String param = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE"); //$NON-NLS-1$
                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0); //$NON-NLS-1$
                // PlaybackState.valueOf accepts only an exact constant name; a null extra throws
                // NullPointerException and an unknown name throws IllegalArgumentException.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(param);
                switch(state)
                {
                    // Stopped resets the seek bar and time to zero, shows play, and stops the
                    // blink with the time visible. The title is cleared unless it already shows
                    // the no_track placeholder.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00"); //$NON-NLS-1$
                        updatePlayButtons(false);

                        // Stop blinking and show the time
                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Reset now playing text if necessary
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Preparing shows the upcoming title and the pause button before audio starts,
                    // and resets the time to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);

                        // Stop blinking and show the time
                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00"); //$NON-NLS-1$
                        break;

                    // Playing restarts the progress loop through updateNowPlaying and ends any
                    // blink left from a pause.
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);

                        // If we started playing, disable blinker if necessary
                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows play and starts blinking the time. The blink runs until a later
                    // Stopped, Preparing or Playing state stops it.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    default:
                        break;
                }

                // Rows display per-track state, so the whole list is redrawn after every state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            // Handle track position changed
            else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) //$NON-NLS-1$
            {
                if (seekBar != null)
                {
                    // A missing extra reads as 0, which formats as the start of the track.
                    int seekPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0); //$NON-NLS-1$
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0); //$NON-NLS-1$
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }

            // Handle now playing text changed
            else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) //$NON-NLS-1$
            {
                // An empty text shows the no_track placeholder. A non-empty text that arrives
                // while the service is stopped blanks the title, unless the title already shows
                // the placeholder.
                String nowPlayingText = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT"); //$NON-NLS-1$
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null)
                {
                    final AudioService.PlaybackState state = audioService.getState();
                    // Text that arrives after stopping would show a track that is no longer
                    // playing, so it is replaced with "".
                    if (state == AudioService.PlaybackState.Stopped)
                    {
                        // Reset now playing text if necessary
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }

            // Handle track changed
            else if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)) //$NON-NLS-1$
            {
            }

            // Handle error
            else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) //$NON-NLS-1$
            {
                // Show error to user
                String errorMessage = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE"); //$NON-NLS-1$
                // A missing message leaves the current title unchanged.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Receive messages from the ringtone setting service, which creates
     * ringtones in the background.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Was ringtone set okay?
            if ("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) //$NON-NLS-1$
            {
            }

            // Was error creating ringtone?
            else if ("com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action)) //$NON-NLS-1$
            {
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
     * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's
     * playlist, keep the screen's repeat and shuffle modes, sync with the service and redraw the
     * list. LOADED also saves the playlist and refreshes the now-playing state. NOT_LOADED starts
     * an expansion. EXPANDED and an ERROR_EXPANDING status hide the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // 1. PLAYLIST_LOADED
            if ("com.zalrabex.music90s.radio.Radio112558.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) //$NON-NLS-1$
            {
                // Update the service afterwards if it has no playlist or this one
                boolean isSamePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // Repeat mode is kept from the current playlist. Shuffle mode comes from
                // getCurrentShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                // These two values are read before the field is replaced (the local playlist
                // declared next shadows the field only from that line on), so the old playlist's
                // modes carry over to the new one.
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();

                // Get the playlist the manager has loaded
                Playlist playlist = Radio112558_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager leaves the screen unchanged.
                if (playlist != null)
                {
                    // Save playlist and set its repeat and shuffle modes
                    Radio112558.this.playlist = playlist;
                    // The carried-over modes are applied before syncing, so the service receives a
                    // playlist that already has the user's modes.
                    Radio112558.this.playlist.repeatMode = repeatMode;
                    Radio112558.this.playlist.shuffleMode = shuffleMode;

                    // The sync runs before refreshList, so the current row and player state are
                    // correct on the first redraw.
                    syncWithServicePlaylist(Radio112558.this.playlist);

                    // Refresh the items in the list
                    refreshList();

                    // Save new shuffle mode and any changes
                    savePlaylist();

                    // If we need to, update service
                    if (isSamePlaylist)
                    {
                        // isSamePlaylist was computed against the old playlist before replacement,
                        // so the service is updated only if it had no playlist or had this one.
                        audioService.setPlaylist(Radio112558.this.playlist);
                        audioService.playerType = 3;
                    }

                    // Update info in label
                    updateNowPlaying();

                    // A service already paused on this playlist starts blinking the time at once.
                    if (audioService != null && isPlaylistPlaying())
                    {
                        if (audioService.getState() ==
                                AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }

            // 2. PLAYLIST_NOT_LOADED
            else if ("com.zalrabex.music90s.radio.Radio112558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) //$NON-NLS-1$
            {
                // Instruct service to expand list from this activity's
                // static resources
                expandPlaylist();
            }

            // 3. PLAYLIST_EXPANDED
            else if ("com.zalrabex.music90s.radio.Radio112558.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) //$NON-NLS-1$
            {
                // Update the service afterwards if it has no playlist or this one
                boolean isSamePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // As in the LOADED branch, the modes are read from the old playlist before the
                // local variable shadows the field.
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();

                // Get the playlist the manager has expanded
                Playlist playlist = Radio112558_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    // Save playlist and set its repeat and shuffle modes
                    Radio112558.this.playlist = playlist;
                    Radio112558.this.playlist.repeatMode = repeatMode;
                    Radio112558.this.playlist.shuffleMode = shuffleMode;

                    // An expanded playlist is synced and shown, but not saved here; the manager
                    // saves it because of the SAVE_AFTER_EXPANDING extra.
                    syncWithServicePlaylist(Radio112558.this.playlist);

                    // Refresh the items in the list
                    refreshList();

                    // If we need to, update service
                    if (isSamePlaylist)
                    {
                        audioService.setPlaylist(Radio112558.this.playlist);
                        audioService.playerType = 3;
                    }
                }

                // Hide progress indicator
                hideRefreshProgress();
            }

            // 4. PLAYLIST_SAVED
            else if ("com.zalrabex.music90s.radio.Radio112558.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) //$NON-NLS-1$
            {
            }

            // 5. ERROR
            else if ("com.zalrabex.music90s.radio.Radio112558.PlaylistManager.broadcast.ERROR".equals(action)) //$NON-NLS-1$
            {
                String errorMessage = intent.getStringExtra(
                        "com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS"); //$NON-NLS-1$
                if (errorMessage != null)
                {
                    // The status travels as an enum name. valueOf throws for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorMessage);
                    switch(status)
                    {
                        // Only an expansion error needs UI work, because only expansion shows the
                        // spinner.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and with the service's
     * playback, in the background. doInBackground returns true when it changed any entry, and
     * onPostExecute then redraws the list. It reads the playlist and both services from its
     * activity field, so that field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio112558 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Bring the cache state of the playlist's items in line with the
            // files on disk and with the service's playback state.
            boolean result = false;
            // Both the playlist and the cache service are needed. Without the cache service,
            // nothing changes and false is returned.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // isWifi comes from NetworkState.isConnected and gates every file-exists check
                // below. isNetworkConnected comes from isDownloadAllowed and gates resuming queued
                // downloads.
                boolean isWifi = NetworkState.isConnected();
                boolean isNetworkConnected = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // If the current playlist's tracks are being played by the
                    // service, get the current track for comparison, otherwise
                    // use an empty AudioItem for comparison.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty AudioItem is used for
                    // comparison so that no item counts as current.
                    AudioItem svcItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // isCancelled is checked on each pass, so a cancel from onStop ends the loop
                    // between items.
                    for (int index = 0, max = activity.playlist.size(); index < max && !isCancelled(); index++)
                    {
                        // Get the current item
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.uri;
                            // Marks the item the service is playing, which the state mirroring at
                            // the end of the loop needs.
                            boolean isCurrentItem = item.isSameAs(svcItem);

                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cachedItem = activity.audioCacheService.getCacheItem(uri);

                                // Unpin the item if its file is gone
                                if (cachedItem.cached)
                                {
                                    // exists is true only when isWifi holds, the entry has a
                                    // non-empty file name and that file is on disk. For example,
                                    // an entry with fileName "" is unflagged without touching the
                                    // disk.
                                    boolean exists = isWifi && activity.audioCacheService != null &&
                                            cachedItem.fileName != null && cachedItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cachedItem.fileName)).exists();
                                    if (!exists)
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                }

                                // A downloaded item is pinned if its file exists, reset otherwise
                                else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED entry with its file present is flagged as
                                    // cached. Without the file, it is reset to NONE. Either way
                                    // the list needs a redraw.
                                    boolean exists = isWifi && activity.audioCacheService != null &&
                                            cachedItem.fileName != null && cachedItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cachedItem.fileName)).exists();
                                    if (exists)
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    result = true;
                                }

                                // If network is available and track is queued, continue
                                // downloading.
                                CacheItem.CacheState state = cachedItem.state;
                                // A QUEUED entry resumes downloading when downloads are allowed,
                                // but only for downloadable items that are not live streams.
                                if (isNetworkConnected && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.downloadFile(item.uri);
                                }

                                // An item marked as playing that the service is not playing is stopped.
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark on an item the service is not
                                    // playing is stale and becomes STOPPED.
                                    if (!samePlaylist || !isCurrentItem)
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // Mirror the service's state on the item it is playing
                            if (samePlaylist && isCurrentItem)
                            {
                                // The service's current item is marked STREAMING or PLAYING
                                // according to the service, or PAUSED when paused, so its row
                                // matches playback.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    result = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }

                // If the audio service is not active, only verify that downloaded
                // items exist on disk.
                else
                {
                    // Without the audio service, only the file checks run, because there is no
                    // playback state to mirror.
                    for (int index = 0, max = activity.playlist.size(); index < max && !isCancelled(); index++)
                    {
                        // Get the current item
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cachedItem = activity.audioCacheService.getCacheItem(uri);

                                // Unpin the item if its file is gone
                                if (cachedItem.cached)
                                {
                                    boolean exists = isWifi && activity.audioCacheService != null &&
                                            cachedItem.fileName != null && cachedItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cachedItem.fileName)).exists();
                                    if (!exists)
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                }

                                // A downloaded item is pinned if its file exists, reset otherwise
                                else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean exists = isWifi && activity.audioCacheService != null &&
                                            cachedItem.fileName != null && cachedItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cachedItem.fileName)).exists();
                                    if (exists)
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    result = true;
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

            // Signal that the list should be updated if necessary
            return result;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground returns a boxed Boolean, so the cast holds for every value it
            // produces.
            Boolean booleanResult = (Boolean)result;
            // A cancelled task, or one that changed nothing, leaves the list as it is.
            if (!isCancelled() && booleanResult && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * True only when the service is bound, a playlist is loaded and the service's playlist is the
     * same playlist by isSameAs. Buttons, broadcasts and prev/next use this check to tell this
     * playlist's playback from another one's.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSameAs(
                audioService.getPlaylist());
    }

}
