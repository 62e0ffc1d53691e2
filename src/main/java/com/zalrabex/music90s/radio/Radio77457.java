/*
 * Runs a radio playlist screen: it builds or loads a playlist, lists it in a RecyclerView and
 * hands playback to a bound AudioService through start intents, while that service's local
 * broadcasts keep the buttons, title and time display in step. Loading, expanding and saving go
 * through Radio77457_PlaylistManager, whose results come back as broadcasts that replace the
 * activity's playlist after it is synced with the service's copy. Binding and receiver
 * registration happen in onStart and are undone in onStop, so audioService may be null at many
 * points. Context-menu actions carry the playlist index as the item id, and sound-setting actions
 * first pass through a write-settings and storage permission flow.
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
 * The activity is its own click, track-click and context-menu listener, which is why
 * refreshPlaylistView passes this three times when it creates the PlaylistAdapter.
 */
public class Radio77457
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;

    /**
     * Static helper shared by every instance; isParentReachable asks it whether the "material"
     * parent can be reached.
     */
    private static AndromoActivity.ActivityHelper
            parentChecker                               = new AndromoActivity.ActivityHelper();

    /**
     * -1 means no station has been chosen yet; onCreate then takes StationNames.getDefaultIndex,
     * and the share actions use the station name as fallback text.
     */
    int stationId = -1;

    /**
     * Taken from the binder in onServiceConnected and nulled in onDestroy, so every use is
     * null-checked; it is still null between onStart's bindService call and the connection
     * callback.
     */
    private AudioService        audioService;
    /**
     * When this is null, the download and delete menu actions fall back to starting
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService   cacheService;
    private boolean cacheBound;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; playTrack binds
     * itself when this is false.
     */
    private boolean serviceBound                        = false;
    /**
     * Set before each bindService call so onStart does not bind a second time while a bind is
     * still pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The activity's own playlist. onServiceConnected may swap in the service's instance when both
     * describe the same list, and the playlist-manager broadcasts replace it with a loaded or
     * expanded one.
     */
    private Playlist            playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Found in onCreateOptionsMenu only when the refresh action is wanted; null means the menu has
     * not been built yet or has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to start the refresh animation made before the menu item existed;
     * onCreateOptionsMenu honours it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable and is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Starting colours for controls and tint; applyToolbarColor replaces them from the toolbar
     * theme or from the swatch passed to onToolbarSwatchReady.
     */
    private int textColor = 0xDFFFFFFF;
    private int toolbarColor;
    private int toolbarTint = 0xDFFFFFFF;

    /**
     * True while the track-info dialog is open; it is cleared by the dialog's OK and cancel
     * listeners and saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track-info dialog, captured in onSaveInstanceState and reapplied by
     * onPrepareDialog after layout.
     */
    int     trackInfoScrollY;
    String  trackInfoTitle;
    String  trackInfoAlbum;
    String  trackInfoArtist;
    String  trackInfoYear;
    String  trackInfoShoutcast;
    String  trackInfoDescription;
    /**
     * Non-null while a track-info lookup is pending; it survives recreation under
     * "GettingTrackInfo" so onCreate knows to continue the lookup.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Inflated once in onCreateDialog and filled on each onPrepareDialog; null until the
     * track-info dialog has been created.
     */
    private View trackInfoView;
    /**
     * A stream URI equal to this value skips the network lookup, and empty info is shown instead;
     * see isNewHtml.
     */
    volatile String lastBadHtml;

    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
     * them.
     */
    private static final int trackInfoDialogId = 2;
    private static final int gettingTrackInfoDialogId = 3;

    /**
     * Created with the no-argument constructor while the activity is being constructed, so its
     * posts run on the main thread; showTrackInfo relies on this to touch dialogs from lookup
     * callbacks.
     */
    private final Handler handler = new Handler();

    private AudioServiceReceiver audioReceiver;

    /**
     * True when the track resource arrays describe a playlist that the manager must expand; saved
     * across recreation and checked again in onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Requests playing index 0 once the service is bound; onCreate sets it false, so only paths
     * that set it elsewhere trigger that play.
     */
    private boolean autoPlayFirst;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; it is
     * consumed once by onServiceConnected or refreshPlaylistView and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Set while a non-configuration instance is being retained and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Phase of the colon blink; colonBlinker flips it on each tick.
     */
    private boolean timeBlinkVisible = false;

    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Feature switches checked both when the context menu is built and when a selection arrives,
     * so an action cannot run unless its switch is on.
     */
    private boolean showRingtoneMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showPlayer = true;
    private boolean showShareAction = true;

    /**
     * Pending sound request kept across the permission dialogs: the context-menu type (1 to 3) and
     * the playlist index; -1 in either means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemId       = -1;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Dropped when the cache service disconnects.
     */
    private PendingLoader cacheBindingHelper;

    /**
     * Mirrors the text last put in the title view, even when the view is missing, so it can be
     * saved and compared against the no_track placeholder.
     */
    private String statusText;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;

    /**
     * One Toast is reused so that a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast                     = null;

    /**
     * Screen rotation read in onCreate; -1 until then.
     */
    protected int displayRotation = -1;

    /**
     * "Radio" lowercased gives "radio", so this returns "radio_event".
     */
    private static String getEventName() {
        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * Builds share text for one item. With title "Song", album "A", no artist and year "1995" it
     * gives "Song (A, 1995)", and a remote item then gets " " plus its URI appended. Without a
     * title it falls back to the URI alone. The result always goes through the listening_to
     * format, even when item is null and the inner text is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                text = title;
                // The bracket is opened only when at least one of album, artist and year is
                // non-empty, and the parts are comma-joined in that order.
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text +=  ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }

                // Remote items also carry their URI so the recipient of the shared text can open
                // the stream.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // An item with no title is described by its URI, or by nothing when that is empty
                // too.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Setting a sound needs a file on external storage, so setAsSound refuses when the storage
     * state is anything but mounted.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Defaults to true when no TelephonyManager is available; otherwise a phone type of NONE means
     * the device cannot ring, which hides and blocks the ringtone option.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            hasPhone = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasPhone;
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names and throws for anything else, so callers
     * must pass the sound type, not the context-menu type 3.
     */
    private String getSoundTypeName(int type) {
        int strId = 0;
        switch (type) {
            case 1:
                strId = R.string.ringtone;
                break;
            case 2:
                strId = R.string.notification_sound;
                break;
            case 4:
                strId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(strId);
    }

    /**
     * Before Android M no runtime grant is needed to change system settings, so the check only
     * applies from M onward.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * First stage of setting a sound: type is the context-menu type (1 to 3) and the parameter
     * named context holds the playlist index. Both are stored so that the permission callbacks can
     * resume. When storage access is already granted, the sound is set at once and the pending
     * pair is cleared.
     */
    private void applyRingtoneWithPermission(int type, int context) {
        pendingRingtoneType = type;
        pendingItemId = context;

        // Without the storage grant, the runtime request uses the menu type as its request code so
        // that onRequestPermissionsResult can tell which sound was asked for.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // WRITE_EXTERNAL_STORAGE is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the platform says an explanation should be shown, a confirm dialog comes
                // first and the permission request is made only from its OK button.
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    // Both buttons share this handler, so whichButton decides;
                                    // anything except OK drops the pending request.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // OK button pressed
                                        ActivityCompat.requestPermissions(
                                                Radio77457.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel button pressed or dialog cancelled...ignore
                                        pendingRingtoneType = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Menu types 1 and 2 pass through unchanged, while type 3 becomes sound type 4,
                // which getSoundTypeName reports as the alarm sound.
                case 1:
                    setAsSound(context, 1);
                    break;
                case 2:
                    setAsSound(context, 2);
                    break;
                case 3:
                    setAsSound(context, 4);
                    break;
            }
            // The request has been served here, so the pending pair is reset and a later
            // permission callback finds nothing to act on.
            pendingRingtoneType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the user to open the system write-settings screen. The pending type and index are
     * stored first because the answer comes back later through onActivityResult with request code
     * 50.
     */
    private void requestWriteSettings(int type, int itemId) {
        pendingRingtoneType = type;
        pendingItemId = itemId;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK button pressed
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open directly on this
                                // app's entry.
                                intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                                // onActivityResult checks for this request code, re-tests
                                // canWriteSettings and resumes with the stored type and index.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel button pressed or dialog cancelled...ignore
                                pendingRingtoneType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Shared by both permission prompts. The same click handler serves OK and Cancel, and the
     * cancel listener covers back presses and outside touches, which do not reach the click
     * handler.
     */
    private void showConfirmDialog(String message,
                    DialogInterface.OnClickListener handler,
                    DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast gets the new text and is
     * shown again.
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
     * Registered in onStart and removed in onStop for the two SetRingtoneService result actions.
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
     * Final stage of setting a sound; type here is the sound type (1, 2 or 4). Checks run in
     * order: storage mounted, playlist present, item found, not a live stream, and for ringtones a
     * phone service. Each failure shows its own toast. Only when all pass does SetRingtoneService
     * start with the item, the playlist folder and the type.
     */
    private void setAsSound(int index, int type) {
        boolean mounted = isExternalStorageMounted();
        if (mounted) {
            AudioItem item = null;
            // An invalid index leaves item null, which reaches the same "could not get selected
            // item" toast as a missing entry.
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // A live stream has no file to copy, so it is refused with a message naming
                    // the sound type.
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type is refused on devices without telephony;
                        // notification and alarm sounds still go ahead.
                        if (!hasPhoneService() && type == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reacts to the audio service binding. It refreshes the controls, starts the colon blinker
     * when this playlist is paused, then reconciles playlists, and only after that runs any
     * pending auto-play, so playTrack sees the final playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            // The binder exposes the service through serviceReference; a null result leaves every
            // later step skipped by the null checks.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();
            // A paused player on this playlist shows a blinking time, matching what the state
            // broadcast does for Paused.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (colonBlinker != null) {
                    colonBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this activity's playlist
                // without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // When both describe the same list, the activity adopts the service's instance
                    // so that current index and state are shared, and the adapter is pointed at
                    // that instance too.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A specific track from the launching intent takes precedence over playing the
                // first track, and both requests are consumed so they fire only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Once the cache service connects it is told which cache data file to use and asked to preload
     * this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Radio77457_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The binding helper is dropped along with the bound flag.
            cacheBound = false;
            cacheBindingHelper = null;
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Applies the toolbar text colour to the player controls. -1 means derive it from the toolbar
     * theme; if no theme is set, the previous this.textColor is kept. The tint is then recomputed
     * from that colour through ThemeUtils.getAccentColor when a toolbar theme exists.
     */
    private void applyToolbarColor(int textColor) {

        if (textColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }

        toolbarTint = this.textColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), this.textColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN paints the icon in the solid text colour while keeping the icon's shape from
            // its own alpha.
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77457_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means the swatch gave no background colour, so the control strip keeps its current
     * background, but the text colour is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shows the playlist: it creates the adapter on first use or swaps the playlist into the
     * existing one, then restores the saved scroll. Pending auto-play runs only when the service
     * is stopped, or paused on a different playlist, so a track already playing here is not
     * restarted.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter; later calls reuse it, so list listeners are wired
        // exactly once.
        if (recyclerView.getAdapter() == null) {
            // Set up recycler view
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio77457));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the position written by saveListState, which by default is row 0.
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingThisPlaylist = playlist.isSameAs(servicePlaylist);
                // Example: with the service paused on another playlist the requested track starts;
                // with it paused on this playlist nothing happens, but the request is still
                // cleared below.
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With nothing requested the method returns before clearing autoPlayFirst; in
                // every other case the request is consumed.
                if (!autoPlayFirst) {
                    return;
                }
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingThisPlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Builds the menu from the current flags: share is pinned as an action or removed, and refresh
     * is kept only when needRefreshAction is set. A refresh animation requested before the menu
     * existed is started here once the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Uses the superclass's three-argument overload with the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A named preference file, unlike getPreferences, which is private to this activity; shuffle
     * and repeat modes are written here while the list position goes to the activity's own
     * preferences.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A missing preference file or layout manager leaves the list at its current position.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible, plus the playlist's
     * player state and current index. commit writes synchronously, so the values are on disk
     * before onPause returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * statusText is updated even when the view cannot be found, so onSaveInstanceState still keeps
     * the latest text.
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

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * True only when the service is bound and is playing a list that isSameAs this activity's
     * playlist; most UI updates and all state broadcasts depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is made visible. If the service is playing a different
     * playlist, play is shown, since this screen is not the one playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!isPlaying) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Syncs the controls with the service, but only when it is playing this playlist. A position
     * of -1 shows "0:00". While playing, the once-a-second progress update is scheduled, and the
     * old callback is removed first so repeated calls do not stack updaters.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.isActive()) {
                // The title is read from the service only when the cached view is null, as after
                // playTrack or onStop cleared it; otherwise the broadcast text already shown is
                // kept.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String timeStr = "0:00";
                if (position != -1) {
                    timeStr = TimeFormatter.format(position);
                }
                setTimeText(timeStr);

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                // The service is idle for this playlist, so the time resets while the buttons are
                // still synced below.
                String timeStr = "0:00";
                setTimeText(timeStr);
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Stopping mid-blink could leave the time hidden, so visibility is forced back on; nothing
     * happens when the time view has not been looked up yet.
     */
    private void stopColonBlinker() {
        if (colonBlinker != null && timeCurrentView != null) {
            colonBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startColonBlinker() {
        if (colonBlinker != null) {
            colonBlinker.start();
        }
    }

    /**
     * Clears both the seek bar and the time text for a fresh track or a stop.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Each tick flips the time text between visible and invisible; BlinkController decides when
     * ticks happen, and this only toggles state.
     */
    private BlinkController colonBlinker =
            new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                int visibility = timeBlinkVisible ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility(visibility);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Updates the position once a second and reposts itself only while the service reports
     * playing, so the loop ends on its own after a pause or stop. Without a seek bar only the time
     * text is updated.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeStr = TimeFormatter.format(position);
                        setTimeText(timeStr);
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        String timeStr = TimeFormatter.format(position);
                        setTimeText(timeStr);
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
     * Lookup callbacks end here. The task and pending item are cleared first so that a cancel or
     * restore no longer treats the lookup as running. The UI work is posted to the main-thread
     * handler: it closes the progress dialog, fills the fields, resets the scroll and opens the
     * info dialog.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(gettingTrackInfoDialogId);
                    setTrackInfo(audioItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(trackInfoDialogId);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Static entry points that reach this instance's private track-info state from outside the
     * class.
     */
    static void showLiveTrackInfo(Radio77457 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio77457 radio) {
        radio.trackInfoTask = null;
    }

    static void clearPendingTrackInfoItem(Radio77457 radio) {
        radio.trackInfoItem = null;
    }

    static void resetTrackInfoScroll(Radio77457 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Fills the fields that onPrepareDialog reads. With real stream info the title becomes the
     * item title, a blank line and the song title, and a status block lists online state,
     * listeners, peak, maximum and bitrate. Artist, album and year are always cleared here, so
     * those dialog sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcast;
        // The info is compared by reference with TrackInfo2.empty(); that instance, like null,
        // gets the plain item title and no status block.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");
            // Example: item title "Station" and song "Tune" give "Station", two line separators,
            // then "Tune"; an empty song title leaves just "Station".
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + newline + newline + trackInfo.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(trackInfo.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackInfo.currentListeners),
                            Integer.valueOf(trackInfo.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(trackInfo.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(trackInfo.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(trackInfo.bitrate))).toString();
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
     * False when the cache service is missing or the name is null or empty; otherwise it checks
     * for the file at the path the cache service reports.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null URI other than lastBadHtml; while lastBadHtml is null, every non-null
     * URI counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its place. The
     * current index is carried over when it is still valid, or rebuilt from the service's current
     * item. The player state is copied and the new list is installed.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service without a playlist simply receives the new one, with no index or state
            // copied.
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list no longer matches the old playlist, the new list must be
                // the same one, or the method returns and leaves the service on its other
                // playlist.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: index 3 whose item still equals the service's current item is kept;
                    // otherwise the current item is searched in the new list, first as an item and
                    // then by its URI.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not valid in the new list leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copied so the new list shows the same playing or paused state as the list it
                // replaces.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service lists match, so the service always ends up on the new
            // instance in that case.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Plays one row: it sets the playlist cursor, resolves the item through the adapter and sends
     * the service a play intent with TRACK_INDEX. It depends on recyclerView being set, which
     * onCreate ensures. Nothing happens without an item or a service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The service supplies its own play action, and the explicit component ensures the
            // intent reaches that service class.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached view makes updatePlaybackUi read the new now-playing text from
            // the service.
            trackTitleView = null;
            // If not yet bound, the method binds and returns; onServiceConnected then refreshes
            // the UI instead of this method.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Handles the control buttons. Play, pause and stop become service intents. Previous and next
     * go to the service only while it plays this playlist; otherwise they just move this
     * playlist's cursor and redraw the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play re-installs this playlist in the service first, so pressing play after
                // browsing another playlist switches the service to this one.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Resumes from this playlist's current index, or 0 when there is no playlist.
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", index);
                    intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // With the service elsewhere, previous only moves the local cursor, and the
                    // redraw shows the new current row.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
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
                // Reads the mode through getPlaylistMode, so a missing playlist falls back to the
                // service's mode or SEQUENTIAL.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each press advances one step in the cycle and toasts the new mode.
                Playlist.RepeatMode mode = Playlist.repeatModeOf(playlist);
                switch (mode) {
                    case OFF:
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    case ONE_TRACK:
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    case ALL_TRACKS:
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                }
            }
        }
    }

    /**
     * The flag stays true when the menu item does not exist yet, so onCreateOptionsMenu can start
     * the animation later; it is cleared once the action view is expanded.
     */
    private void startRefreshAnimation() {
        startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Collapses the action view if there is one and always drops a deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Applies a shuffle mode to both the activity's and the service's playlist, then persists it
     * under PLAYLIST_MODE and toasts the message if one was given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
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

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fallback order: this playlist's mode, then the service's mode, then SEQUENTIAL when neither
     * exists.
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
     * Same pattern as setPlaylistMode for repeat: service first, then the local playlist, then
     * REPEAT_MODE in the shared preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The playlist goes to the manager through a static setter before the service starts, and the
     * intent carries only the target file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.zalrabex.music90s.radio.Radio77457.PlaylistManager.action.SAVE",
                null, this, Radio77457_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77457_playlist.json");
        // Must come before startService so that the manager finds the playlist to write.
        Radio77457_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays. A skeleton with
     * path, source, modes and owner is handed over first, the array resource ids travel in the
     * intent, and the manager is told to save when done. The result arrives as PLAYLIST_EXPANDED,
     * or as ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.zalrabex.music90s.radio.Radio77457.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio77457_PlaylistManager.class);
        // The application context is used for the intent, while the expander is built with the
        // activity.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio77457/radio_playlist_406541_432666_77457";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        // Repeat starts OFF here; the expanded broadcast later restores the repeat mode of the
        // playlist it replaces.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio77457_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio77457_track_files);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio77457_track_titles);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio77457_track_descriptions);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio77457_track_types);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77457_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Started here and stopped by the expanded or error broadcast.
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved JSON playlist with the given maximum age. The reply is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which the receiver answers by expanding.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent(
                "com.zalrabex.music90s.radio.Radio77457.PlaylistManager.action.LOAD",
                null, this, Radio77457_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77457_playlist.json");
        // The age is in milliseconds; onCreate passes a day, or 0 when restoring track info.
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Sets up views, restores saved track-info and menu state, reads the auto-play extra, then
     * gets a playlist. With the manager idle, an expandable list is loaded from its saved file and
     * a fixed list is built from resources at once. With the manager busy, only the flags are
     * restored and the result arrives by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for onStart and onStop, which register and unregister all three receivers through
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio77457_activity_title);

        // The control strip is a ViewStub that is replaced by the radio controls layout before the
        // buttons below are looked up.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of taking the
            // stub's id.
            viewStub.setInflatedId(ViewStub.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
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

        // onCreate assumes the layout has this RecyclerView; later code such as playTrack reads
        // its adapter without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The field starts at -1, so each new activity takes the default station.
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        boolean showTrackInfo;
        // A restore also counts a pending lookup as showing info, so the playlist load below is
        // not skipped for being fresh.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A parcelled item means a lookup was cut off by recreation; onPrepareDialog restarts
            // it when the progress dialog is re-prepared.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown at once, before the service binds.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showTrackInfo = false;
        }

        Intent intent = getIntent();
        // Read only on a fresh start, so a rotation does not replay the launching track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared so that nothing plays first unless another path asks for it.
        autoPlayFirst = false;
        // If the manager is already loading or expanding, a second request is not sent; the
        // pending result comes by broadcast.
        if (!Radio77457_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio77457_track_types, R.array.Radio77457_track_files);
            // An expandable list shows the refresh action and is loaded from its saved file, with
            // at most a day's age.
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAge = 86400000L; // 24 hours
                // Restoring track info sends an age of 0 instead of a day.
                if (showingTrackInfo || showTrackInfo) {
                    maxAge = 0;
                }
                // The playlist is still null until the manager replies.
                loadPlaylistIfStale(maxAge);
            } else {
                // A fixed list is built synchronously from the track resource arrays and shown
                // straight away, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio77457/radio_playlist_406541_432666_77457";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
                        R.array.Radio77457_track_files, R.array.Radio77457_track_titles,
                        R.array.Radio77457_track_descriptions, R.array.Radio77457_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = getClass().getName();
                // Shuffle comes from getPlaylistMode, which at this point has no playlist and so
                // uses the service's mode or SEQUENTIAL.
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        } else {
            // After a restore these flags come from the bundle, so they are recomputed only on a
            // fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio77457_track_types, R.array.Radio77457_track_files);
                needRefreshAction = playlistExpandable;
            }

            // While the manager is still expanding, the refresh spinner resumes; it is deferred
            // until the menu exists.
            if (Radio77457_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes colours from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        applyToolbarColor(-1);
    }

    /**
     * Receives the audio service's local broadcasts and ignores all of them unless the service
     * plays this playlist, so another screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name, so the service must send one
                // of PlaybackState's names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // While preparing, the title shows the upcoming track, pause is visible and
                    // the time is reset to "0:00".
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopColonBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // On stop the title is blanked, except when it shows the no_track placeholder,
                    // which stays.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopColonBlinker();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing re-syncs everything through updatePlaybackUi, which also restarts
                    // the once-a-second progress loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopColonBlinker();
                        break;
                    // Paused shows play and starts the colon blinker; the progress loop ends
                    // itself because the service no longer reports playing.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startColonBlinker();
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows so per-row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing extra reads as position 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeStr = TimeFormatter.format(position);
                    setTimeText(timeStr);
                } else {
                    int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    String timeStr = TimeFormatter.format(position);
                    setTimeText(timeStr);
                }
            } else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. When the service is stopped, other
                // text becomes blank unless the title already shows the placeholder, which is then
                // overwritten with the new text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line instead of a dialog.
                String errorMessage = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Its onReceive takes no action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager's results: loaded and expanded lists replace this playlist, a
     * missing file triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zalrabex.music90s.radio.Radio77457.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced. It is false when no service is
                // bound, true when the service has no playlist or plays one that isSameAs the
                // current one, and false when it plays another.
                boolean playingPlaylist = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                // Repeat is kept from the current playlist, and shuffle comes from getPlaylistMode, so a
                // loaded file never brings in its own modes.
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // A null result leaves the old playlist and the UI untouched.
                Playlist savedPlaylist = Radio77457_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync must follow the mode copy and precede the view refresh, so that the
                    // service's current index is carried into the list the adapter then shows.
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded list is written back through the manager right away.
                    savePlaylist();
                    // If the service was on the old list, it is moved to the new instance too, so
                    // both keep sharing one object.
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Once the list is replaced the controls are re-synced, and a paused player
                    // gets its blink back.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startColonBlinker();
                    }
                }
            } else if ("com.zalrabex.music90s.radio.Radio77457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.zalrabex.music90s.radio.Radio77457.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same replacement as for a loaded list but with no save, because expandPlaylist
                // already asked the manager to save after expanding.
                boolean playingPlaylist = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist savedPlaylist = Radio77457_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no playlist came back, so the spinner cannot stay on.
                stopRefreshAnimation();
            } else if ("com.zalrabex.music90s.radio.Radio77457.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.zalrabex.music90s.radio.Radio77457.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status is ignored; any other error status leaves the spinner running.
                String statusStr = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws for a status name that PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records for each playlist item with the
     * files on disk and with what the service is playing. It returns whether any record changed,
     * and onPostExecute then redraws the list. The loops stop early once cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {
        /**
         * The activity whose playlist and services are read; doInBackground reads its fields from
         * the worker thread.
         */
        Radio77457 host;

        @Override
        protected Boolean doInBackground(Void[] objects) {
            boolean changed = false;
            if (host.playlist != null && host.cacheService != null) {
                // A cached flag survives only when wifi is true and the file exists; downloads
                // start only when online is true.
                boolean wifi = NetworkState.isConnected();
                boolean online = NetworkState.isDownloadAllowed();

                if (host.audioService != null) {
                    boolean playingPlaylist = host.playlist.isSameAs(host.audioService.getPlaylist());
                    // When another playlist is playing, the current-track block below is skipped
                    // because playingPlaylist is false.
                    AudioItem audioItem = playingPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int n = host.playlist.size();
                    // Example: with 10 items and a cancel after item 4, items 5 to 9 are left
                    // untouched and the partial result is returned.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean currentTrack = item.isSameAs(audioItem);
                            // Items unknown to the cache service skip the record checks but can
                            // still be marked as playing below.
                            if (host.cacheService.hasItem(fileName)) {
                                CacheItem cacheItem = host.cacheService.getCacheItem(fileName);
                                // A flagged item whose file is gone, or that is checked without
                                // wifi, loses its cached flag.
                                if (cacheItem.cached) {
                                    if (!(wifi && host.cachedFileExists(cacheItem.fileName))) {
                                        // The file doesn't exist in the cache. Reset its state.
                                        host.cacheService.setItemFlag(fileName, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED item without the flag is flagged when its file
                                    // exists with wifi; otherwise it is reset to NONE, and both
                                    // cases count as a change.
                                    if (wifi && host.cachedFileExists(cacheItem.fileName)) {
                                        host.cacheService.setItemFlag(fileName, true);
                                    } else {
                                        // The file doesn't exist in the cache. Reset its state.
                                        host.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // State read from the record fetched earlier in this pass.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed
                                // and the item is a downloadable file, not a live stream.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        host.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!playingPlaylist || !currentTrack)) {
                                    // If this item is not the current track but one with a
                                    // state of PLAYING, set it to STOPPED
                                    host.cacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                    // A PLAYING or STREAMING record that is not the current track,
                                    // or is on a list the service is not playing, is set to
                                    // STOPPED.
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING, PLAYING or PAUSED from the
                            // service's state.
                            if (playingPlaylist && currentTrack) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.cacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
                                    } else {
                                        host.cacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (host.audioService.isPaused()) {
                                    host.cacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
                                } else {
                                    // Neither playing nor paused: the record is left alone and no
                                    // change is counted.
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no audio service there is no playback state to mirror, so only the file
                    // and flag checks run.
                    int n = host.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            if (host.cacheService.hasItem(fileName)) {
                                CacheItem cacheItem = host.cacheService.getCacheItem(fileName);
                                // A flagged item whose file is present with wifi needs nothing, so
                                // no change is counted.
                                if (cacheItem.cached) {
                                    if (wifi && host.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // The file doesn't exist in the cache. Reset its state.
                                    host.cacheService.setItemFlag(fileName, false);
                                } else {
                                    // Unflagged items that are not DOWNLOADED are skipped without
                                    // counting a change.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifi && host.cachedFileExists(cacheItem.fileName)) {
                                        host.cacheService.setItemFlag(fileName, true);
                                    } else {
                                        // The file doesn't exist in the cache. Reset its state.
                                        host.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after a flag or status was rewritten above.
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Returns false when the playlist or cache service is missing, so nothing is redrawn.
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task, or one with no changes, leaves the list as it is.
            if (!isCancelled() && changed && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Context-menu dispatch. The item id carries the playlist index and the group id selects the
     * action. Groups and ids must match onCreateTrackContextMenu. An id of -1 is passed to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            // Group 6, the track-info entry, skips the switch and is handled in the else branch
            // below.
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        if (showRingtoneMenu) {
                            // Write-settings access is checked before storage: without it the user
                            // is sent to the system screen first, and onActivityResult resumes the
                            // request afterwards.
                            if (canWriteSettings()) {
                                applyRingtoneWithPermission(1, index);
                            } else {
                                requestWriteSettings(1, index);
                            }
                        }
                        break;
                    case 2:
                        if (showNotificationMenu) {
                            if (canWriteSettings()) {
                                applyRingtoneWithPermission(2, index);
                            } else {
                                requestWriteSettings(2, index);
                            }
                        }
                        break;
                    case 3:
                        if (showAlarmMenu) {
                            if (canWriteSettings()) {
                                applyRingtoneWithPermission(3, index);
                            } else {
                                requestWriteSettings(3, index);
                            }
                        }
                        break;
                    // Shares the chosen row, not the playing track, as plain text.
                    case 4: {
                        if (showPlayer) {
                            Intent intent = null;
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(index);
                                if (audioItem != null) {
                                    String text = buildNowPlayingText(audioItem);
                                    // buildNowPlayingText wraps its result in the listening_to
                                    // format, so this fallback applies only if that formatted text
                                    // is itself empty.
                                    if (text.length() == 0) {
                                        String stationName = StationNames.getName(this, stationId);
                                        text = getString(R.string.listening_to, stationName);
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    }
                    // Download-then-play: a play intent for this index is wrapped in a
                    // PendingIntent for the cache service to fire when the download finishes. A
                    // second PendingIntent, which reloads the saved playlist through the manager,
                    // travels inside it. Only downloadable non-live items qualify.
                    case 11:
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Separate ids give each PendingIntent its own request code.
                                // PendingIntents whose intents differ only in extras are otherwise
                                // matched as one, and a later request would then receive the
                                // earlier track's extras.
                                int requestId = IdGenerator.nextId();
                                Playlist currentPlaylist = this.playlist;
                                String title = audioItem.title;

                                Intent intent = new Intent(
                                        "com.zalrabex.music90s.radio.audio.action.PLAY", null,
                                        this, AudioService.class);
                                intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", index);
                                intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                // The action prefix and load intent travel with the play intent so
                                // the service can reach this screen's playlist manager after the
                                // download.
                                intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio77457_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
                                }
                                Intent loadIntent = Radio77457_PlaylistManager.createLoadIntent(this,
                                        "Radio77457_playlist.json");
                                intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                // Flags 0 means that an existing match would keep its old extras,
                                // which is why the request code above is new each time.
                                PendingIntent pendingIntent = PendingIntent.getService(this,
                                        requestId, intent, 0);
                                if (pendingIntent != null) {
                                    // A bound cache service is called directly; otherwise the same
                                    // download is requested through a start intent that carries
                                    // the play intent as AUTOPLAY_INTENT.
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent service = new Intent(
                                                "com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        service.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI",
                                                audioItem.uri);
                                        service.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                                        service.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(service);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Plain download with no auto-play, for downloadable non-live items only.
                    case 12:
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Unbound cache service: the request goes through a start intent
                                // with AUTOPLAY set to false.
                                if (cacheService == null) {
                                    Intent intent = new Intent(
                                            "com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    cacheService.downloadFile(audioItem.uri);
                                }
                            }
                        }
                        break;
                    // Cancelling needs a bound cache service; without one the selection is
                    // silently ignored.
                    case 13:
                        if (this.playlist != null && cacheService != null) {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    // Both groups play the row, the same as tapping it.
                    case 14:
                    case 15:
                        playTrack(index);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    // Pause is sent only when the service plays this playlist and the row is its
                    // current index, so pausing another row does nothing.
                    case 16:
                        if (audioService != null && this.playlist != null && this.playlist.isSameAs(
                                audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                    audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    // Same guard as pause: only the current row of the playing list can be stopped
                    // this way.
                    case 17:
                        if (audioService != null && this.playlist != null && this.playlist.isSameAs(
                                audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                    audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    // Clears an item's cache size. If the row is the one playing, playback is
                    // stopped first; either way a bound cache service gets a size of 0, and the
                    // list is redrawn if something changed.
                    case 18:
                        if (audioService != null && this.playlist != null) {
                            boolean changed = false;
                            if (this.playlist.isSameAs(audioService.getPlaylist())
                                    && this.playlist.isCurrentIndex(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();
                                if (cacheService != null) {
                                    cacheService.setItemSize(this.playlist.getUri(index), 0);
                                }
                                changed = true;
                            } else if (cacheService != null) {
                                // Without a cache service a non-playing row is left unchanged and
                                // no redraw happens.
                                cacheService.setItemSize(this.playlist.getUri(index), 0);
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
                    // Deletes the cached file, directly through the bound service or through a
                    // DELETE start intent when it is not bound.
                    case 19:
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null) {
                                if (cacheService == null) {
                                    Intent intent = new Intent(
                                            "com.zalrabex.music90s.radio.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                } else {
                                    cacheService.deleteCachedFile(audioItem.uri);
                                }
                            }
                        }
                        break;
                    // Unknown groups go to the superclass, whose result is returned instead of
                    // true.
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (this.playlist != null) {
                // The item is stored and the progress dialog shown; onPrepareDialog then starts
                // the lookup for trackInfoItem.
                AudioItem audioItem = this.playlist.getItem(index);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(gettingTrackInfoDialogId);
                }
            }
            // Every group handled above reports the selection as consumed, even when a guard made
            // it do nothing.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Row taps play the tapped index through the same path as the play context action.
     */
    @Override
    public final void onTrackClick(int index) {
        // Negative indices, such as an adapter's NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // An invalid index adds no entries, so the menu stays empty.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group ids here must match the switch in onContextItemSelected, and the item id
                // is the playlist index that it reads back.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setAsSound.
            if (showRingtoneMenu && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showPlayer) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles options-menu actions and passes on anything it does not fully handle. The shuffle
     * items report false, so the superclass also receives them after the mode is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // The list position is saved before expansion replaces the playlist, so the scroll
                // can be restored afterwards.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // Example: an active service with now-playing text "Song" and a remote item gives
                // the listening_to text, a space and the stream URI. A no_track title contributes
                // nothing, so only the URI remains.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // With no active service, this playlist's current item is described instead.
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Falls back to the station name when nothing else produced text.
                if (text.length() == 0) {
                    String stationName = StationNames.getName(this, stationId);
                    text = getString(R.string.listening_to, stationName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Anything not handled here goes to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettings.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // If the grant now holds, the stored request is resumed, which next checks the
                // storage permission.
                if (pendingRingtoneType != -1 && pendingItemId != -1) {
                    applyRingtoneWithPermission(pendingRingtoneType, pendingItemId);
                }
            } else {
                // Still no write access, so the pending request is dropped.
                pendingRingtoneType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the context-menu type passed to requestPermissions, so 1, 2 and 3 become
     * sound types 1, 2 and 4. The pending pair is cleared afterwards whether or not the grant was
     * given.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Runs for denials and unrelated codes too, so a stale index cannot be reused later.
        pendingRingtoneType = -1;
        pendingItemId = -1;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves everything onCreate reads back; the keys must match that method's exactly.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Stored only while a lookup is pending, so its presence on restore means the lookup
        // should restart.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing and its view exists;
        // otherwise no offset is saved and onCreate uses 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Marks the retention so other code can tell it from a plain destruction; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Fills or starts the track-info dialogs. For the info dialog each section is shown only when
     * its text is non-empty, and otherwise its heading, divider and text are hidden. For the
     * progress dialog it starts the lookup suited to the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fields are filled only while showingTrackInfo is set and the view was inflated in
        // onCreateDialog.
        if (id == trackInfoDialogId) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title string instead of a blank
                    // heading.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // setTrackInfo always empties artist, album and year, so these three sections end
                // up hidden after a fresh lookup.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                // Holds the stream's status block; it is empty for files, so files hide this
                // section.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is restored only when a description exists, since that is the
                        // part long enough to need it.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll applies after the dialog has laid out its
                            // content; an immediate scrollTo would have no height to scroll into.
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == gettingTrackInfoDialogId) {
            // A null item means nothing is pending, which the else branch at the end handles.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                // Live streams are queried by URI, assets are read from the APK, and other files
                // are queried by URI with a different task.
                boolean isStream = audioItem.type.isLiveStream();
                if (isStream) {
                    String html = audioItem.uri;
                    // A URI equal to lastBadHtml skips the network call, and the dialog opens with
                    // empty info.
                    if (isNewHtml(html)) {
                        trackInfoItem = audioItem;
                        // The task and item are stored so that cancelling the progress dialog or
                        // destroying the activity can stop it.
                        StreamInfoTask2 task = new StreamInfoTask2(new Radio77457$15(this, audioItem));
                        trackInfoTask = task;
                        task.execute(new String[] {audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    // For non-stream items the pending item is re-stored before the task is
                    // chosen.
                    trackInfoItem = audioItem;
                    if (audioItem.isAsset()) {
                        MetadataLoader task = new MetadataLoader(new Radio77457$16(this, audioItem));
                        trackInfoTask = task;
                        try {
                            String filename = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null
                            // or empty folder leaves "a.mp3".
                            String path = filename;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + filename;
                            }
                            // openFd throws IOException when the asset is missing or stored
                            // compressed; the catch below then ends the lookup.
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // The failed lookup is cleared before the posted runnable runs, so a
                            // cancel after this finds nothing to cancel.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio77457$17(this, audioItem));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(new Radio77457$16(this, audioItem));
                        trackInfoTask = task;
                        task.execute(new String[] {audioItem.uri});
                    }
                }
            } else {
                // With no item, for example after a restore without one, the progress dialog is
                // closed and a toast is shown.
                if (handler != null) {
                    handler.post(new Radio77457$18(this));
                }
            }
        }
    }

    /**
     * Dialogs created by showDialog are reused until removeDialog, so each is built once and then
     * refreshed through onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case trackInfoDialogId: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with no parent because the dialog owns it; the field keeps it for
                // onPrepareDialog and onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing either way clears the flag, so the dialog is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case gettingTrackInfoDialogId: {
                // Indeterminate because lookups report no progress.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only has an effect while a task runs; removeDialog makes the
                        // next showDialog create a fresh progress dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(gettingTrackInfoDialogId);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the list position and player state every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    /**
     * On return to the screen an expandable list is refreshed: an EXPANDED status expands again,
     * and a SAVED status reloads with a day's maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio77457_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    /**
     * Cancels any lookup so its callback does not run for a destroyed activity, and drops the
     * service reference; unbinding is left to onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Binds the audio service and registers the audio, ringtone and playlist receivers, each only
     * when not already done. Receivers go through LocalBroadcastManager, so they hear only
     * broadcasts from this process. updatePlaybackUi runs last and does nothing until the service
     * is bound.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a preference changed elsewhere applies when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // The binding flag blocks a second bind while the first is still pending.
        if (!(serviceBound || serviceBinding)) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.zalrabex.music90s.radio.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The null checks let onStart run repeatedly without double registration; onStop resets
        // each field to null.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.zalrabex.music90s.radio.Radio77457.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77457.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77457.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77457.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it, cancels the
     * cache task, unbinds, and unregisters all receivers. Cached views are dropped so the next
     * start looks them up again, and the spinner is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipping the save while the manager is busy keeps two writes of the same playlist file
        // from overlapping.
        if (playlistExpandable && !Radio77457_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing the cached title view makes updatePlaybackUi read the title from the service
        // again after restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
