/*
 * Runs one radio station screen: a RecyclerView of the station's tracks plus playback controls
 * that drive a bound AudioService through play, pause, stop, previous and next intents. The
 * playlist is either built from resource arrays or requested from Radio81523_PlaylistManager. The
 * manager's load and expand results arrive as local broadcasts, which PlaylistManagerReceiver
 * installs, merges with the service's playlist and redraws. onStart binds the service and
 * registers receivers, and onStop saves, unbinds and unregisters, so service updates reach the
 * screen only while it is started. Track context menus open track info, share, manage cache
 * downloads, or set sounds after a chained write-settings and storage permission flow.
 */
package com.zalrabex.music90s.radio;

import android.Manifest;
import android.app.AlarmManager;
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

import com.zalrabex.music90s.radio.AudioService.PlaybackState;
import com.zalrabex.music90s.radio.CacheItem.CacheState;
import com.zalrabex.music90s.radio.Playlist.AdvanceReason;
import com.zalrabex.music90s.radio.Playlist.PlaylistExpander;
import com.zalrabex.music90s.radio.Playlist.PlaylistSource;
import com.zalrabex.music90s.radio.Playlist.RepeatMode;
import com.zalrabex.music90s.radio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio81523 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener
    {

    /**
     * Static, so it is shared by every instance; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    /**
     * Index into the station names, -1 until onCreate fills it from StationNames.getDefaultIndex;
     * share actions fall back to a text built from this station's name.
     */
    int stationId = -1;
    private static boolean defaultFlag = true;
    /**
     * Kind of sound request waiting on a permission: 1 ringtone, 2 notification sound, 3 alarm
     * sound, -1 none. It also serves as the runtime permission request code, so
     * onRequestPermissionsResult can tell the kinds apart.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index the pending sound request applies to; it is set and reset to -1 together with
     * pendingPermissionRequest.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Replaced in every onStart by the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the control buttons and texts until applyThemeColors derives one from the theme or
     * the toolbar swatch.
     */
    private int controlColor = 0xDFFFFFFF;
    private int toolbarColor;
    private int toolbarAccentColor = 0xDFFFFFFF;
    
    private Playlist playlist;
    /**
     * True when the track resources need expanding by the playlist manager; it keeps the refresh
     * menu item, makes onStop save the playlist and makes onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * Read by refreshList and onServiceConnected: when set and no autoPlayTrack is waiting, track
     * 0 starts once both a playlist and the service exist, and the flag is then cleared so it
     * fires at most once.
     */
    private boolean playlistLoadPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configRetained;
    
    /**
     * Null until audioCacheConnection connects; context menu cache actions fall back to starting
     * AudioCacheService with intents while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Background cache reconciliation; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    private PendingLoader pendingLoader;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved in the instance state and compared against the no-track placeholder.
     */
    private String statusText;
    
    private AudioService audioService;
    /**
     * True between onServiceConnected and the unbind in onStop or a disconnect; audioService
     * itself is only cleared in onDestroy.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as onStart or playTrack issues a bind, so onStart does not bind again while a
     * connection is pending; onStop resets it after unbinding.
     */
    private boolean bindRequested = false;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Feature switches deciding which context menu entries onCreateTrackContextMenu adds and which
     * onContextItemSelected acts on; with these values only the info and share entries appear.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean shareMenuVisible = true;
    
    /**
     * Records that the refresh spinner was requested while no menu item existed yet;
     * onCreateOptionsMenu replays it, and the flag is saved across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists.
     */
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;
    
    /**
     * Blink phase for the elapsed-time text while playback is paused.
     */
    private boolean progressBlinkOn = false;
    
    /**
     * Each tick shows the time text when the phase flag is set and hides it otherwise, then flips
     * the flag, so the text alternates while the blinker runs; stopProgressBlink stops it and
     * forces the text visible.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeText != null) {
                timeText.setVisibility(progressBlinkOn ? TextView.VISIBLE : TextView.INVISIBLE);
                progressBlinkOn = !progressBlinkOn;
            }
        }
    });

    /**
     * Created with the activity on the main thread, so runnables posted here, such as track info
     * results, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshes the elapsed time once a second while the service plays. It reschedules itself only
     * while isPlaying is still true, so the chain ends by itself after pause or stop; a position
     * of -1 from the service is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The next tick is posted on the seek bar when one exists, otherwise on the
                    // time text.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) timeText.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs when the bind from onStart or playTrack completes. It stores the service, refreshes
        // the controls, starts blinking if this playlist is paused, reconciles the two playlists
        // and finally starts any track that was waiting for the service.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries only a reference to the service; get() may return null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            updatePlayback();
            // A paused service showing this playlist gets the blinking time display at once,
            // without waiting for the next state broadcast.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that isSameAs the local one wins, so the screen
                // shares the service's instance with its current index and state. An empty or
                // absent one is replaced by the local playlist; a different non-empty one is left
                // untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each hand-over of a playlist to the service in this class is followed by
                        // playerType 3.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A track requested by the launch intent takes precedence over the generic start
                // at track 0; both requests are consumed here so each runs once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistLoadPending = false;
                }
                else if (playlistLoadPending) {
                    playTrack(0);
                    playlistLoadPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag drops here; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        // Stores the cache service and points it at the shared cache data file, then preloads this
        // screen's own cache file.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio81523_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // pendingLoader is dropped together with the cache connection.
            pendingLoader = null;
        }
    };
    
    /**
     * Row tap from PlaylistAdapter; negative positions are ignored, so nothing is played.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position<0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Menu items carry the action in their group id and the playlist position in their item id,
     * which onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Invalid positions get no menu entries at all.
        if ((playlist==null) || (!playlist.isValidIndex(position))) return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone radio, matching setRingtone, which refuses
        // TYPE_RINGTONE on devices without one.
        if ((ringtoneAllowed && hasPhoneRadio())) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationAllowed) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound );
        if (shareAllowed) menu.add(4, position, 0, R.string.audio_context_menu_share );
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio81523_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }
    
    /**
     * Delegates to the shared helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
            return false;
    }
    
    /**
     * Looks the time view up lazily and caches it; when the layout has no such view the call does
     * nothing.
     */
    private void setCurrentTime(String time) {
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(time);
        }
    }
    
    /**
     * statusText is updated before the view lookup, so the text is remembered even when the title
     * view is absent.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }
    
    /**
     * Applies the repeat mode to the service and the local playlist, persists its enum name under
     * REPEAT_MODE with a synchronous commit, and toasts only for a non-empty message; the options
     * menu passes null to stay silent.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editPrefs = prefs.edit();
            if (editPrefs != null) {
                editPrefs.putString("REPEAT_MODE", mode.name());
                editPrefs.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length()>0)) {
            showToast(toastMessage);
        }
    }
    
    /**
     * Sets shuffle on the local playlist and separately on the service's playlist, because the two
     * may be different objects, then persists the enum name under PLAYLIST_MODE.
     */
    private void setPlaylistMode(ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editPrefs = prefs.edit();
            if (editPrefs != null) {
                editPrefs.putString("PLAYLIST_MODE", mode.name());
                editPrefs.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length()>0)) {
            showToast(toastMessage);
        }
    }
    
    /**
     * Attaches or refreshes the adapter, restores the saved scroll position, then consumes a
     * pending autoplay request when both playlist and service exist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once, with this activity passed for its callbacks and the
        // station's row layout; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio81523));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            // Autoplay starts only when the service is stopped, or paused on a different playlist.
            // Example: returning to a station whose playlist is paused in the service leaves it
            // paused, while a service paused on another station is taken over. The request is
            // consumed either way.
            if (autoPlayTrack >= 0) {
                boolean servicePlaylistIsSame = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped() || (audioService.isPaused() && !servicePlaylistIsSame))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playlistLoadPending = false;
            }
            else if (playlistLoadPending) {
                boolean servicePlaylistIsSame = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped() || (audioService.isPaused() && !servicePlaylistIsSame))) {
                    playTrack(0);
                }
                playlistLoadPending = false;
            }
        }
    }

    /**
     * Selects the track, hands the playlist to the service and sends a play intent with
     * TRACK_INDEX; startService keeps playback running independent of the binding. Nothing is sent
     * unless the adapter has an item at that index and the service is connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlayback fetch the new now-playing text,
            // since it only sets the title while this reference is null.
            trackTitleText = null;
            // Not bound yet: bind with the same intent and let onServiceConnected refresh the
            // controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayback();
        }
    }
    
    /**
     * From API 23 writing system settings needs a user grant checked at run time; older releases
     * grant it through the manifest, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    
    /**
     * Remembers the request, then asks the user; OK opens the system write-settings screen for
     * this package with request code 50, and onActivityResult resumes the flow. Cancel or back
     * clears the pending request.
     */
    private void requestSettingsPermission(final int requestType, final int trackIndex) {
        pendingPermissionRequest = requestType;
        pendingPermissionTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                        startActivityForResult(i, 50);
                        break;
                    }
                    default: {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        });
    }
    
    /**
     * For request code 50 the grant is checked directly with canWriteSettings rather than through
     * resultCode, then the storage permission step continues with the remembered request. Every
     * code also reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if ((pendingPermissionRequest != -1) && (pendingPermissionTrack != -1)) {
                        startRecordingWithPermission(pendingPermissionRequest, pendingPermissionTrack);
                    }
                }
                else {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The same listener serves both buttons, so it must branch on its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
    
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * Counts as having a radio unless TelephonyManager reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as a radio.
     */
    private boolean hasPhoneRadio() {
        boolean phoneRadio = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            switch (phoneType) {
                case TelephonyManager.PHONE_TYPE_NONE: {
                    phoneRadio = false;
                    break;
                }
            }
        }
        return phoneRadio;
    }
    
    /**
     * Second step of the sound flow, needing WRITE_EXTERNAL_STORAGE. Without it, the rationale
     * dialog or the system prompt is shown and onRequestPermissionsResult finishes the job; with
     * it, the matching setRingtone call runs now and the pending request is cleared.
     */
    private void startRecordingWithPermission(final int requestType, final int trackIndex) {
        pendingPermissionRequest = requestType;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(Radio81523.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio81523.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the pending request kind, 1 to 3, which
                                // onRequestPermissionsResult maps back to a sound type.
                                ActivityCompat.requestPermissions(Radio81523.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            }
                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
                return;
            }
            else {
                // No rationale needed: ask straight away, using the request kind as the request
                // code.
                ActivityCompat.requestPermissions(Radio81523.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
                return;
            }
        }
        // Permission already held: 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to
        // TYPE_ALARM; other kinds do nothing.
        switch (requestType) {
            case 1: {
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Codes 1 to 3 belong to the sound flow and run setRingtone only if the first result is a
     * grant; an empty result array counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, including codes handed to the
        // superclass.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index with an item, item
     * not a live stream, and for TYPE_RINGTONE a phone radio; each failure shows a long toast. On
     * success SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int trackInt, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackInt)) {
                    audioItem = playlist.getItem(trackInt);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneRadio() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        // Reached only when storage is not mounted; the message names the requested sound type.
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Reuses one Toast, so rapid mode toggles replace the visible text instead of queueing several
     * toasts.
     */
    private void showToast(String message) {
        if ((message == null) || (message.length() == 0)) return;
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }
    
    /**
     * Prefers the local playlist's mode, then the service's, and falls back to SEQUENTIAL when
     * neither exists.
     */
    private ShuffleMode getPlaylistMode() {
        ShuffleMode defaultPlaylistMode = ShuffleMode.SEQUENTIAL;
        ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = defaultPlaylistMode;
            }
        }
        return mode;
    }
    
    /**
     * Maps the three RingtoneManager types to display names; any other value throws, and the
     * callers in this class pass only those three.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int stringResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: stringResId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: stringResId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: stringResId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: "+String.valueOf(ringtoneType));
        }
        return getString(stringResId);
    }
    
    /**
     * A named preferences file, so repeat and shuffle choices are shared by every screen using
     * that name; the list position uses getPreferences instead, which is private to this activity
     * class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * An accent of -1 means none was supplied, so the control colour comes from the toolbar
     * theme's text colour; otherwise the accent is used. toolbarAccentColor then takes the toolbar
     * theme's accent, falling back to the control colour.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarThemeResId = ThemeUtils.getThemeResId(Radio81523.this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Radio81523.this, toolbarThemeResId));
            }
        }
        else {
            controlColor = accentColor;
        }
        toolbarAccentColor = controlColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(Radio81523.this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(Radio81523.this, toolbarThemeResId), controlColor);
        }
        // These locals shadow the button fields and only tint the views; the fields themselves are
        // untouched.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackText = (TextView) findViewById(R.id.track_title);
        if (trackText != null) {
            trackText.setTextColor(controlColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(controlColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Play and pause swap visibility: pause shows only when the caller reports playback and the
     * service holds this playlist. Example: while another station plays, this screen still shows
     * play.
     */
    private void updateControls(boolean isPlayingOrPaused) {
        boolean isActive = (isPlayingOrPaused && isPlayingThisPlaylist());
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isActive) {
                playButton.setVisibility(ImageButton.GONE);
            }
            else {
                playButton.setVisibility(ImageButton.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isActive) {
                pauseButton.setVisibility(ImageButton.VISIBLE);
            }
            else {
                pauseButton.setVisibility(ImageButton.GONE);
            }
        }
    }

    /**
     * Stopping may leave the blinker in its hidden phase, so the time text is forced visible;
     * nothing happens if the time view was never found.
     */
    private void stopProgressBlink() {
        if (progressBlinker != null && timeText != null) {
            progressBlinker.stop();
            timeText.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Yields the lowercase screen type with an _event suffix, "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase()+"_event";
    }

    /**
     * Playlist identity comes from Playlist.isSameAs, not object identity; false when either side
     * is missing.
     */
    private boolean isPlayingThisPlaylist() {
        if ((audioService == null)||(playlist ==null)) return false;
        return playlist.isSameAs(audioService.getPlaylist());
    }
    
    /**
     * Publishes an expander describing this station (resource path, automatic source, current
     * shuffle, repeat off, owner class) as the manager's current playlist, then sends EXPAND with
     * the four resource array ids and a request to save to the JSON file afterwards. The result
     * arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.zalrabex.music90s.radio.Radio81523.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio81523_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.path = "Radio81523/radio_playlist_406541_432666_81523";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The built descriptor is handed over through this static setter before the service
        // starts; the intent itself carries only resource ids and file options.
        Radio81523_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio81523_track_files);
        i.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio81523_track_titles);
        i.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio81523_track_descriptions);
        i.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio81523_track_types);
        i.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio81523_playlist.json");
        i.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        // Spins the refresh item now, or remembers to once the menu exists.
        showRefreshAction();
    }
    
    /**
     * Asks the manager to read the saved JSON playlist with the caller's maximum age in
     * milliseconds; onCreate passes 0 when a track info dialog is showing or pending and one day
     * otherwise. The answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter triggering
     * expansion.
     */
    private void loadPlaylist(long oldEnoughMilliseconds) {
        Intent i = new Intent("com.zalrabex.music90s.radio.Radio81523.PlaylistManager.action.LOAD", null, this, Radio81523_PlaylistManager.class);
        i.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio81523_playlist.json");
        i.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", oldEnoughMilliseconds);
        startService(i);
    }
    
    /**
     * Publishes the current playlist through the static setter, then asks the manager to write it
     * to the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        //Start the PlaylistManager to save the playlist
        Intent i = new Intent("com.zalrabex.music90s.radio.Radio81523.PlaylistManager.action.SAVE", null, this, Radio81523_PlaylistManager.class);
        i.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio81523_playlist.json");
        Radio81523_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }
    
    /**
     * Stores the first fully visible row, 0 when none is, with the playlist's player state and
     * current index, in this activity's own preferences; restoreListPosition reads the row back.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == RecyclerView.NO_POSITION) firstVisibleItemPosition = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editPrefs = prefs.edit();
                if (editPrefs != null) {
                    editPrefs.putInt("listIndex", firstVisibleItemPosition);
                    if (playlist != null) {
                        editPrefs.putString("playerState", playlist.playerState.name());
                        editPrefs.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editPrefs.commit();
                }
            }
        }
    }
    
    /**
     * Scrolls to the saved row, or to the top when nothing was saved.
     */
    private void restoreListPosition() {
        //Restore the saved list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Routes control buttons: play, pause and stop go to the service as intents; previous and next
     * go to the service only while it holds this playlist and otherwise just move the local
     * selection; the shuffle and repeat indicators cycle and persist modes.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Play resumes at the playlist's current index, or at 0 without a playlist.
                intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                // The service is not playing this playlist, so only the highlighted row moves and
                // the list is redrawn to show it.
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
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(AdvanceReason.MANUAL);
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
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as on
            // and is switched off.
            ShuffleMode playlistMode = getPlaylistMode();
            if (playlistMode == ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new state.
            RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Item id is the playlist position and group id the action; an id of -1 and unknown groups go
     * to the superclass. Every known group returns true, even when its preconditions fail and
     * nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent intent = null;
        switch (groupId) {
            // Stores the item and shows progress dialog 3; its onPrepareDialog starts the fetch,
            // and the result replaces it with the info dialog.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        gettingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Sound entries first need the write-settings grant, then the storage permission; each
            // acts only when its feature switch is on.
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        startRecordingWithPermission(1, id);
                    }
                    else {
                        requestSettingsPermission(1, id);
                    }
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        startRecordingWithPermission(2, id);
                    }
                    else {
                        requestSettingsPermission(2, id);
                    }
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        startRecordingWithPermission(3, id);
                    }
                    else {
                        requestSettingsPermission(3, id);
                    }
                }
                break;
            }
            case 4: {
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem clickedItem = playlist.getItem(id);
                        if (clickedItem != null) {
                            String message = describeItem(clickedItem);
                            // Falls back to the station's text when the item description is empty.
                            String shareText = (message.length()==0) ? getString(R.string.listening_to, StationNames.getName(this, stationId)) : message;
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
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
            // Download then play: a PLAY intent for AudioService with the track index, player type
            // 3, playlist id, manager action prefix, title and a pending intent that reloads the
            // JSON playlist is wrapped in a PendingIntent and passed to the cache download, so
            // playback can start once the file is ready. Live streams and non-downloadable items
            // are skipped.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && !audioItem.type.isLiveStream()) {
                        // Fresh request codes keep these pending intents from matching earlier
                        // ones, since pending intents differing only in extras count as the same.
                        int playTag = IdGenerator.nextId();
                        Playlist playlistForIntent = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                        if (playlistForIntent != null) {
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", playlistForIntent.id);
                        }
                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio81523_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
                        Intent loadIntent = Radio81523_PlaylistManager.createLoadIntent(this, "Radio81523_playlist.json");
                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        
                        //Set the "download request" intent to play the track after it is downloaded
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, playTag, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // Uses the bound cache service when available, otherwise sends the
                            // same request as a DOWNLOAD intent with AUTOPLAY set.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            }
                            else {
                                //Make sure the item is enqueued in the cache service
                                Intent i = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                                i.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(i);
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
            // Download only, without an autoplay intent.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                        else {
                            Intent i = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                            i.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it the choice does nothing.
            case 13: {
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Both groups simply play the chosen track.
            case 15:
            case 14: {
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing.
            case 16: {
                if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Clears a row's queued state by setting its cache size to 0. For the service's
            // current track playback stops first; other rows need the bound cache service. The
            // list is redrawn whenever the current track was stopped or another row's size was
            // reset.
            case 18: {
                if ((audioService != null) && (playlist != null)) {
                    boolean clearQueuedItem = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        clearQueuedItem = true;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) audioCacheService.setItemSize(playlist.getUri(id), 0);
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(id), 0);
                            clearQueuedItem = true;
                        }
                    }
                    if (clearQueuedItem) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file through the bound service, or with a DELETE intent when not
            // bound.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default: return super.onContextItemSelected(item);
        }
        return true;
    }
    
    /**
     * Order: views and controls, saved state, the launch intent's autoplay track on a fresh start
     * only, then the playlist. A playlist built here cannot autoplay yet, because audioService is
     * still null until onStart binds; onServiceConnected consumes the request instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Radio81523_activity_title);
        
        // The controls layout is inflated into the stub; if inflation yields nothing the stub is
        // hidden.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);
        
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // The layout manager is kept in a field for saving and restoring the scroll position.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }
        
        // True when a track info dialog was showing or its fetch was pending before recreation; it
        // makes the playlist load pass a maximum age of 0.
        boolean pendingTrackInfo = false;
        if (savedInstanceState != null) {
            pendingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = pendingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item also counts as pending track info.
            if (gettingTrackInfoItem != null) {
                pendingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown immediately, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        // Autoplay comes only from a fresh launch, so a rotation does not restart the requested
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playlistLoadPending = false;
        
        // While the manager is already loading or expanding, no new request is sent; its result is
        // expected through playlistReceiver once onStart registers it.
        if (!Radio81523_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio81523_track_types, R.array.Radio81523_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: a normal start passes AlarmManager.INTERVAL_DAY, 86,400,000 ms, as the
                // maximum age, while a showing or pending track info dialog passes 0.
                boolean quickLoad = (trackInfoShowing||pendingTrackInfo) ? true : false;
                loadPlaylist(quickLoad ? 0 : AlarmManager.INTERVAL_DAY);
            }
            else {
                //Playlist is not expandable; build it from the resources.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.path = "Radio81523/radio_playlist_406541_432666_81523";
                // Tracks come straight from the four resource arrays; the returned expander is the
                // one configured and built.
                PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio81523_track_files, R.array.Radio81523_track_titles, R.array.Radio81523_track_descriptions, R.array.Radio81523_track_types);
                resourceExpander.source = PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else {
            // After recreation the restored flags are kept; on a fresh start they are recomputed
            // so the refresh item appears while the manager works.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio81523_track_types, R.array.Radio81523_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            // An expansion already under way shows the refresh spinner.
            if (Radio81523_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        
        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Loads a content ad into contentAdLayout; onDelayedAdLoad repeats the same load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }
        
        // -1 makes applyThemeColors take colours from the toolbar theme until a swatch arrives in
        // onToolbarSwatchReady.
        applyThemeColors(-1);
    }
    
    /**
     * Dialog 2 is the track info view whose fields onPrepareDialog fills; dialog 3 is the
     * indeterminate progress shown while a fetch runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Radio81523.this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Closing by OK or cancel clears trackInfoShowing, so the saved state
                            // no longer reports the dialog as showing.
                            trackInfoShowing = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            trackInfoShowing = false;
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
                // Cancelling the progress dialog cancels the running fetch, forgets the pending
                // item and removes the dialog, so the next showDialog(3) starts from a new dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Pins share as an always-shown action with its icon, or removes it; keeps refresh only when
     * refreshNeeded, remembering the item so showRefreshAction can expand it and replaying a
     * spinner requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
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
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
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
     * Cancels any track info fetch and drops the pending item and the service reference before the
     * activity goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    
    /**
     * Share builds its text from the service while it is active, otherwise from the playlist's
     * current item; go-to-current-track only shows a toast; refresh saves the scroll position and
     * expands the playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.share: {
                handled = true;
                String message = "";
                // Example: an active service with now-playing text "Song" and a remote item gives
                // the listening_to string with "Song", then a space and the item URI; the no_track
                // placeholder is never quoted.
                if ((audioService != null)&&(audioService.isActive())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length()>0) && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null)&&(audioItem.isRemote())) {
                        if (message.length()>0) message += " ";
                        message += audioItem.uri;
                    }
                }
                else {
                    if ((playlist!=null) && (playlist.getCurrentIndex()!=-1)) {
                        message = describeItem(playlist.getCurrentItem());
                    }
                }
                // With no usable text, share falls back to the station name.
                String shareText = (message.length()==0) ? getString(R.string.listening_to, StationNames.getName(this, stationId)) : message;
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_on: setPlaylistMode(ShuffleMode.SHUFFLE, null); break;
            case R.id.shuffle_mode_off: setPlaylistMode(ShuffleMode.SEQUENTIAL, null); break;
            case R.id.repeat_mode_single: if (playlist != null) { handled = true; setRepeatMode(RepeatMode.ONE_TRACK, null); } break;
            case R.id.repeat_mode_all: if (playlist != null) { handled = true; setRepeatMode(RepeatMode.ALL_TRACKS, null); } break;
            case R.id.repeat_mode_off: if (playlist != null) { handled = true; setRepeatMode(RepeatMode.OFF, null); } break;
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the expansion replaces the list.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position each time the screen is left.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePosition();
        configRetained = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; each optional section's heading, rule and text
     * are shown together when its value is non-empty and hidden together otherwise. Dialog 3
     * starts the fetch for gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (trackInfoShowing && (trackInfoView != null)) {
                        TextView trackTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (trackTitleText != null) {
                            // An empty or missing title shows the "no title" string instead.
                            trackTitleText.setText((trackInfoTitle!=null)&&(trackInfoTitle.length()>0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length()>0)) {
                            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                            if (artistLine != null) artistLine.setVisibility(View.GONE);
                            if (artistText != null) artistText.setVisibility(View.GONE);
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length()>0)) {
                            if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                            if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                            if (albumLine != null) albumLine.setVisibility(View.GONE);
                            if (albumText != null) albumText.setVisibility(View.GONE);
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length()>0)) {
                            if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                            if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                            if (yearLine != null) yearLine.setVisibility(View.GONE);
                            if (yearText != null) yearText.setVisibility(View.GONE);
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                            if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                            if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                            if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (descriptionHeading != null)
                                descriptionHeading.setVisibility(View.VISIBLE);
                            if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll happens after layout, when the text
                                    // height is known.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                            if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                            if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                        }
                }
                break;
            }
            case 3: {
                // Live streams are queried unless their URI equals lastBadHtml, in which case
                // empty info is shown at once; assets are read through a file descriptor; any
                // other item uses StreamInfoTask. The running task is kept in trackInfoTask so
                // cancel and onDestroy can stop it.
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            gettingTrackInfoItem = item;

                            // The callback is built from this activity and the item.
                            StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new Radio81523$15(this, item));
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                        else {
                            scheduleTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else {
                        this.gettingTrackInfoItem = item;
                        if (item.isAsset()) {
                            MetadataLoader metadataLoader = new MetadataLoader(new Radio81523$16(this, item));
                            trackInfoTask = metadataLoader;
                            try {
                                String folder = playlist != null ? playlist.folder : null;
                                String fileName = item.uri;
                                // Example: folder "songs" and uri "a.mp3" open "songs/a.mp3"; a
                                // null or empty folder opens the uri as is.
                                if ((folder!=null) && !"".equals(folder)) fileName = folder + "/" + fileName;
                                metadataLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            }
                            catch (IOException e) {
                                // An unreadable asset clears the task and pending item, then posts
                                // a callback built from the item to the UI thread.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio81523$17(this, item));
                                }
                            }
                        }
                        else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio81523$16(this, item));
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else if (handler != null) {
                    // No item to fetch: a callback built from this activity is posted instead.
                    handler.post(new Radio81523$18(this));
                }
                break;
            }
            default: {}
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Only for expandable playlists: status EXPANDED triggers a new expansion and SAVED reloads
     * the file with a one-day maximum age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio81523_PlaylistManager.getStatus(this); 
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(AlarmManager.INTERVAL_DAY);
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
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Keys mirror the reads in onCreate. The scroll offset is read from the live dialog only while
     * it is showing; otherwise no offset is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the service once with a START intent, registers the three local
     * receivers if they are not registered yet, and refreshes the controls; onStop undoes the
     * binding and registrations.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                // BIND_AUTO_CREATE creates the service if it is not already running.
                Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.Radio81523.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zalrabex.music90s.radio.Radio81523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zalrabex.music90s.radio.Radio81523.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zalrabex.music90s.radio.Radio81523.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zalrabex.music90s.radio.Radio81523.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
        updatePlayback();
    }

    /**
     * With a menu item the spinner expands immediately and the flag is cleared; without one the
     * flag stays set for onCreateOptionsMenu to replay.
     */
    private void showRefreshAction() {
        refreshInProgress = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
    }

    /**
     * The pending flag is cleared even without a menu item.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }
    
    /**
     * Acts only for this playlist. While the service is active it shows the title and elapsed time
     * and restarts the once-a-second updater; inactive shows 0:00; either way the play and pause
     * buttons follow isPlaying.
     */
    private void updatePlayback() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.isActive()) {
                    //Update the track title
                    if (trackTitleText == null) setTrackTitle(audioService.getNowPlayingText());
                    //Update the timer
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying() && timeText != null) {
                        // Removing pending callbacks first keeps a single updater chain running.
                        timeText.removeCallbacks(progressUpdater);
                        timeText.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    setCurrentTime("0:00");
                }
                //Update the controls
                updateControls(audioService.isPlaying());
            }
        }
    }

    // Hands the loaded playlist to the audio service, keeping the selection on the track that is playing.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Both the service and a loaded playlist are required; otherwise nothing is handed over.
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers set playlist to the loaded playlist first. When the service playlist
                // does not match it but isSameAs it, the playing track's position is carried over;
                // a service playlist of another station makes the method return without handing
                // anything over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int selectedPosition = servicePlaylist.getCurrentIndex();
                    // The service index is trusted only when it points at the item actually
                    // playing; otherwise the playing item is searched in the loaded list by item,
                    // then by URI. Example: the playing track moved from row 2 to row 5 after
                    // expansion, so indexOf returns 5 and that row is selected.
                    if ((selectedPosition == -1) || !AudioItem.areSame(servicePlaylist.getItem(selectedPosition), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            selectedPosition = loadedPlaylist.indexOf(playingItem);
                            if (selectedPosition == -1) {
                                selectedPosition = loadedPlaylist.indexOfUri(playingItem.uri);
                            }
                        }
                        else {
                            selectedPosition = -1;
                        }
                    }
                    // A miss (-1) leaves the loaded playlist's own index.
                    if (loadedPlaylist.isValidIndex(selectedPosition)) {
                        loadedPlaylist.setCurrentIndex(selectedPosition);
                    }
                }
                // The loaded playlist inherits the service's playback state before it replaces the
                // service's playlist.
                loadedPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, which then simply receives the loaded
            // one.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * cache work, unbinds, unregisters all receivers and forgets the title view and seek bar so
     * they are looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio81523_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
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
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // A null title view also makes the next updatePlayback refresh the title.
        trackTitleText = null;
        seekBar = null;
        
        hideRefreshAction();
    }
    
    /**
     * A background of -1 means no swatch colour; otherwise it fills the controls bar. The accent
     * is always passed on, with -1 meaning derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout surroundLayout = (LinearLayout) findViewById(R.id.music_controls); 
            if (surroundLayout != null) {
                surroundLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private TextView timeText;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none; consumed once by
     * onServiceConnected or refreshList.
     */
    private int autoPlayTrack = -1;
    /**
     * Cached title view; null means updatePlayback still has to fetch the now-playing title.
     */
    private TextView trackTitleText;
    private SeekBar seekBar;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Builds the share text: the title followed by the non-empty parts among album, artist and
     * year in parentheses, then the URI for remote items; without a title only the URI is used.
     * Example: title "Song", no album, artist "X", year "1995" gives "Song (X, 1995)". The result
     * is always wrapped in the listening_to string, even when empty.
     */
    private String describeItem(AudioItem clickedItem) {
        String message = "";
        if (clickedItem != null) {
            String clickedItemTitle = clickedItem.title;
            if ((clickedItemTitle != null) && (clickedItemTitle.length()>0)) {
                String album = clickedItem.album;
                String artist = clickedItem.artist;
                String year = clickedItem.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    String britishSpeltHasTitle = clickedItemTitle;
                    britishSpeltHasTitle += " (";
                    if (hasAlbum) {
                        britishSpeltHasTitle += album;
                        if (hasArtist) {
                            britishSpeltHasTitle += ", " + artist;
                        }
                        if (hasYear)
                            britishSpeltHasTitle += ", " + year;
                    }
                    else {
                        if (hasArtist) {
                            britishSpeltHasTitle += artist;
                            if (hasYear) {
                                britishSpeltHasTitle += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                britishSpeltHasTitle += year;
                            }
                        }
                    }
                    britishSpeltHasTitle += ")";
                    clickedItemTitle = britishSpeltHasTitle;
                }
                if (clickedItem.isRemote()) {
                    if (clickedItemTitle.length()>0) clickedItemTitle += " ";
                    clickedItemTitle += clickedItem.uri;
                }
                message = clickedItemTitle;
            }
            else {
                String filename = clickedItem.uri;
                if ((filename != null) && (filename.length() > 0)) {
                    message = clickedItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }
    
    /**
     * Track info dialog state: contents, visibility and scroll offset, saved and restored with the
     * instance state so the dialog can be rebuilt after recreation.
     */
    boolean trackInfoShowing;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means the progress dialog's fetch is pending, and
     * onCreate treats a restored one the same way.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running fetch, cancelled when the progress dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URI that isNewHtml rejects; saved in the instance state under LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Clears the pending fetch at once, then on the UI thread swaps the progress dialog for the
     * info dialog. Real stream info adds the song title two lines under the item title and a
     * status block with online state, current and unique listeners, peak, maximum and bitrate; the
     * empty info, compared by reference, gives the item title only. Artist, album and year are
     * blanked and the description comes from the item.
     */
    private void scheduleTrackInfo(final AudioItem item, final TrackInfo2 streamInfo) {
        gettingTrackInfoItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastText = "";
                    if ((streamInfo != null) && (streamInfo != TrackInfo2.empty())) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = (streamInfo.getSongTitle().length() > 0) ? item.title + newline + newline + streamInfo.getSongTitle() : item.title;
                        // A non-zero status counts as online.
                        shoutcastText = getString( (streamInfo.status != 0) ? R.string.metadata_status_online   : R.string.metadata_status_offline)   + newline +
                                getString(R.string.metadata_current_listeners,  streamInfo.currentListeners, streamInfo.uniqueListeners)    + newline +
                                getString(R.string.metadata_peak_listeners,     streamInfo.peakListeners)        + newline +
                                getString(R.string.metadata_max_listeners,      streamInfo.maxListeners)         + newline +
                                getString(R.string.metadata_bitrate,            streamInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Static accessors taking the activity explicitly, giving code outside the instance a way to
     * deliver results and reset track info state.
     */
    static void showLiveTrackInfo(Radio81523 radio, AudioItem item, TrackInfo2 info) {
        radio.scheduleTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio81523 radio) {
        radio.trackInfoTask = null;
    }

    static void clearPendingTrackInfoItem(Radio81523 radio) {
        radio.gettingTrackInfoItem = null;
    }

    static void resetTrackInfoScroll(Radio81523 radio) {
        radio.trackInfoScrollY = 0;
    }
    
    private int screenRotation = -1;

    /**
     * False for a null URI or the one stored in lastBadHtml.
     */
    private boolean isNewHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED install the manager's current playlist
     * with the previous repeat and shuffle modes, sync it into the service and redraw; LOADED also
     * saves it and refreshes the controls, EXPANDED hides the refresh spinner. NOT_LOADED starts
     * an expansion, so a failed load falls back to the resources. ERROR hides the spinner only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean servicePlaylistIsSame;
            if ("com.zalrabex.music90s.radio.Radio81523.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                //Successfully loaded playlist
                servicePlaylistIsSame = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                // servicePlaylistIsSame was taken before the playlist is replaced, so it tells
                // whether the service was empty or held this station's old playlist.
                RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio81523_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The loaded result is written back at once through savePlaylist.
                    savePlaylist();
                    // A service that was empty or on this station also receives the new playlist
                    // here.
                    if (servicePlaylistIsSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlayback();
                    // A paused service on this playlist starts the blinking time display.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            }
            else if ("com.zalrabex.music90s.radio.Radio81523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                //Failed to load playlist
                expandPlaylist();
            }
            else if ("com.zalrabex.music90s.radio.Radio81523.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                //Expanded and loaded playlist
                servicePlaylistIsSame = (audioService != null)
                    && ((audioService.getPlaylist() == null)
                    || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio81523_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (servicePlaylistIsSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden whether or not a playlist was available.
                hideRefreshAction();
            }
            else if ("com.zalrabex.music90s.radio.Radio81523.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                //Saved playlist
            }
            else if ("com.zalrabex.music90s.radio.Radio81523.PlaylistManager.broadcast.ERROR".equals(action)) {
                //Playlist error
                String playlistStatus = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING: hideRefreshAction(); break;
                        default: break;
                    }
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
     * Mirrors AudioService broadcasts into the controls, ignoring every one while the service
     * plays another playlist. STATE_CHANGED updates buttons, title, progress and blinking, then
     * redraws the list; POSITION_CHANGED updates seek bar and time; NOW_PLAYING_TEXT_CHANGED sets
     * the title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                switch (PlaybackState.valueOf(state)) {
                    // Preparing shows pause, the new title and a zeroed time with blinking
                    // stopped.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopProgressBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        stopProgressBlink();
                        // After a stop a real title is blanked, while the no_track placeholder
                        // stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayback();
                        updateControls(true);
                        stopProgressBlink();
                        break;
                    // Paused shows play and starts blinking the time.
                    case Paused:
                        updateControls(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn so the list reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                setCurrentTime(TimeFormatter.format(position));
                return;
            }
            if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track string. A non-empty text arriving
                // while the service is stopped is blanked when a real title is currently shown.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Only ERROR reaches the title; TRACK_CHANGED falls through without any change.
            if (!"com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the service's
     * playback state for each track, off the UI thread. It returns whether any record changed, and
     * onPostExecute then redraws the list. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio81523 activity;

        @Override
        protected final void onCancelled() { }
        
        @Override
        protected final Object doInBackground(Object[] params) {
            Boolean somethingChanged = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Network flags are read once per run: conn is required by the file checks below
                // and wifi gates queued downloads.
                boolean conn = NetworkState.isConnected();
                boolean wifi = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean servicePlaylistIsSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item matches no track, so
                    // no row counts as now playing.
                    AudioItem nowPlayingItem = servicePlaylistIsSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // The loop stops early once the task is cancelled.
                    for (int i=0, n=activity.playlist.size();(i<n)&&(!isCancelled());i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean itemIsValidWithServicePlaylist = audioItem.isSameAs(nowPlayingItem);
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // A cached record whose file check fails loses its cached flag.
                                if (cacheItem.cached) {
                                    boolean fileExists = conn && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        somethingChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record not yet flagged gets the flag when its
                                    // file exists and drops to NONE otherwise; both count as a
                                    // change.
                                    boolean fileExists = conn && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheState.NONE);
                                    }
                                    somethingChanged = true;
                                }
                                CacheState state = cacheItem.state;
                                // QUEUED tracks start downloading when downloads are allowed,
                                // except live streams and non-downloadable items.
                                if (wifi && (state == CacheState.QUEUED)) { //We're on wi-fi. Download the file
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if (((state == CacheState.PLAYING || state == CacheState.STREAMING)) && (!servicePlaylistIsSame || !itemIsValidWithServicePlaylist)) {
                                    // Records still marked PLAYING or STREAMING for a track the
                                    // service is not playing are reset to STOPPED.
                                    activity.audioCacheService.setItemStatus(fromUri, CacheState.STOPPED);
                                    somethingChanged = true;
                                }
                            }
                            // The track the service is playing mirrors its state: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (servicePlaylistIsSame && itemIsValidWithServicePlaylist) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheState.PLAYING);
                                    }
                                    somethingChanged = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheState.PAUSED);
                                    somethingChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file reconciliation runs.
                    for (int i=0, n=activity.playlist.size();(i<n)&&(!isCancelled());i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.cached) {
                                    boolean fileExists = conn && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        somethingChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean fileExists = conn && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheState.NONE);
                                    }
                                    somethingChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return somethingChanged;
        }
        
        /**
         * Redraws only when a record changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean somethingChanged = (Boolean) result;
            if ((!isCancelled()) && (somethingChanged)) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
