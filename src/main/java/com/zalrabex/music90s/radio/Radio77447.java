/*
 * Drives a radio playlist screen: a RecyclerView of tracks, play/pause/stop controls, and a bound
 * AudioService and AudioCacheService that it talks to through intents and local broadcasts.
 * Playlist loading runs through Radio77447_PlaylistManager. onCreate either asks it to LOAD a
 * saved list or builds the list directly from resource arrays, PLAYLIST_NOT_LOADED leads to an
 * EXPAND request, and PlaylistManagerReceiver swaps the shared `playlist` field and hands it to
 * the audio service. onStart binds the audio service and registers the local receivers, and onStop
 * unbinds and unregisters them, so broadcasts update the UI only between those two calls.
 * Context-menu actions set ringtones through a write-settings then storage-permission chain, share
 * text, fetch track info into managed dialogs, or drive the download cache. Track-info and refresh
 * state live in fields that are written to the instance Bundle and read back in onCreate, so
 * dialogs survive recreation.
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
 * The activity is its own click listener for the control buttons, and updateRecyclerView passes
 * `this` to PlaylistAdapter as both the row-click and the context-menu listener. Row taps arrive
 * in onTrackClick, and context menus are built in onCreateTrackContextMenu and handled in
 * onContextItemSelected.
 */
public class Radio77447 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean IGNORE_BATTERY_OPTS = true;

    /**
     * Static, so every instance shares one helper; isParentReachable asks it whether the parent
     * screen can be reached under the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    public Radio77447() {}

    /* Layout elements */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Stays -1 until onCreate replaces it with StationNames.getDefaultIndex; the station name it
     * selects is the fallback share text when no track text is available.
     */
    int stationId = -1;
    private TextView currentTimeView;
    private TextView trackTitleView;
    protected RecyclerView recyclerView;
    private SeekBar seekBar;

    private MenuItem refreshMenuItem;
    protected LinearLayoutManager layoutManager;

    private int toolbarColor;
    /**
     * Starting values only; onCreate calls applyThemeColors(-1), which replaces both from the
     * toolbar theme, and onToolbarSwatchReady may replace them again.
     */
    private int themeColor = 0xDFFFFFFF;
    private int themeColorAlt = 0xDFFFFFFF;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Cancelled with interruption and dropped in onStop, so a reconciliation pass does not outlive
     * the visible activity.
     */
    private PlaylistCacheTask fetchTask;

    /* Data */
    private Playlist playlist;
    /**
     * Mirrors the last text given to setTrackTitle, even when the title view is missing; it is
     * saved in the Bundle and compared against the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;

    /* Services */
    private boolean serviceBinding = false;
    /**
     * serviceBinding is raised before bindService and serviceBound once onServiceConnected runs;
     * onStart checks both so a bind still in flight is not started a second time, and onStop
     * resets both after unbinding.
     */
    private boolean serviceBound = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingLoader pendingTask;

    /* Runtime flags */
    private boolean pendingPlaylistLoad;
    /**
     * True when the playlist comes from Radio77447_PlaylistManager rather than being built in
     * place; it decides whether onRestart reloads and onStop saves the list, and it is kept in the
     * Bundle.
     */
    private boolean playlistExpandable;
    /**
     * Set when the list is expandable; onCreateOptionsMenu keeps the refresh item only while this
     * is true.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh spinner was requested before the options menu existed, so
     * onCreateOptionsMenu can expand the action once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 meaning none; it is consumed
     * (reset to -1) by updateRecyclerView or by onServiceConnected, whichever handles it first.
     */
    private int autoPlayTrack = -1;
    /**
     * Vertical scroll of the track-info description, saved on rotation and reapplied by a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True while the track-info dialog is on screen; its OK and cancel handlers clear it, and
     * onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * Holds a URL for which live-stream info should not be fetched again; differsFromLastBad
     * compares against it, and it is carried across recreation under the "LastBad7Html" key.
     * Declared volatile, so a write from one thread is visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * The running track-info fetch, if any; it is cancelled from the progress dialog's cancel
     * handler and from onDestroy, and showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * Set true when the activity hands over a non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The pending ringtone request: the type is 1, 2 or 3 (ringtone, notification, alarm) and
     * doubles as the permission request code; the track is the playlist row. Both are -1 when
     * nothing is pending, and every exit path of the permission chain resets them.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * One Toast is created lazily and reused, so showToast replaces the text of the shown message
     * instead of stacking new ones.
     */
    private Toast toast = null;
    private View trackInfoView;

    /**
     * Context-menu switches: with these starting values the ringtone, notification and alarm
     * entries are left out and the share entry is added; onContextItemSelected checks the same
     * flags again before acting.
     */
    private boolean showRingtoneMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so runnables posted to it run on the thread that
     * built the activity; showTrackInfo and onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    // Toggles the time display on and off while playback is paused
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // blinkVisible starts false, so the first run hides the time and the next one
                // shows it again; stopBlinking sets the view back to VISIBLE after stopping the
                // controller so a pause does not leave it hidden.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the "listening to" text for one track: the title followed by the non-empty parts of
     * album, artist and year in parentheses, then the URI for remote items. With no title the URI
     * alone is used, and a null item gives an empty string that is still passed to the
     * listening_to format.
     */
    private String describeNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album,
                        artist = item.artist,
                        year = item.year;
                boolean hasAlbum = album != null && album.length() > 0,
                        hasArtist = artist != null && artist.length() > 0,
                        hasYear = year != null && year.length() > 0;

                // Example: title "Song", empty album, artist "A", year "1995" gives "Song (A,
                // 1995)"; with album "B" as well it becomes "Song (B, A, 1995)"; with no album,
                // artist or year the bare title is used.
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) text += ", " + artist;
                        if (hasYear) text += ", " + year;
                    } else {
                        if (hasArtist) {
                            text += artist;
                            if (hasYear) text += ", " + year;
                        } else if (hasYear) {
                            text += year;
                        }
                    }
                    text += ")";
                } else {
                    text = title;
                }
                // Remote items get their URI appended after a space, so a shared remote track
                // reads as "Song (A) " followed by its address.
                if (item.isRemote()) {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Builds an empty Playlist description, publishes it as the manager's current playlist, and
     * starts the manager's EXPAND action with the four track resource arrays and the JSON file
     * name. The result comes back as PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING, and both
     * paths hide the refresh spinner shown at the end of this method. The repeat mode set here is
     * OFF, but the receiver overwrites it with the current repeat mode when the expanded list
     * arrives.
     */
    private void expandPlaylist() {
        // Asynchronously expand the playlist on a service thread
        Intent expand = new Intent("com.zalrabex.music90s.radio.Radio77447.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio77447_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio77447/radio_playlist_406541_432666_77447";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // Published before startService so the manager can read this description when it handles
        // EXPAND; the receiver later reads the manager's current playlist back to get the expanded
        // result.
        Radio77447_PlaylistManager.setCurrentPlaylist(expander.build());
        expand.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77447_track_files);
        expand.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77447_track_titles);
        expand.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77447_track_descriptions);
        expand.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77447_track_types);
        expand.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77447_playlist.json");
        // Asks the manager to write the expanded list to the JSON file, which is the same file
        // later LOAD requests read.
        expand.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);

        showRefreshAction();
    }

    /**
     * Expands the refresh item's action view as a busy indicator when the menu already exists;
     * otherwise it records the request in startProgressWhenReady so onCreateOptionsMenu can replay
     * it.
     */
    private void showRefreshAction() {
        boolean deferred = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            deferred = false;
        }
        startProgressWhenReady = deferred;
    }

    /**
     * Collapses the refresh indicator and drops any deferred request, so a menu created later does
     * not show a stale spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * One listener serves both buttons; callers switch on the `which` argument to tell OK from
     * Cancel. Dismissing with back or outside touch goes to onCancel instead, so callers reset
     * their pending state there too.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Second step of the ringtone chain, after write-settings access is known. It stores type and
     * track first because the permission answer arrives later in onRequestPermissionsResult, which
     * reads them back. When permission is missing, it either shows a rationale dialog whose OK
     * issues the request or issues it at once; in both cases `type` is the request code. When
     * permission is already granted it sets the sound directly and clears the pending pair.
     */
    private void requestStoragePermissionFor(final int type, final int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String rationaleMessage = getString(R.string.file_save_permission_request);
                showConfirmDialog(rationaleMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Uses the stored pendingPermissionType as the request code, which
                            // equals `type` unless another request replaced it while the dialog
                            // was open.
                            ActivityCompat.requestPermissions(Radio77447.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                    }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Type codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm;
                // any other code does nothing apart from clearing the pending pair below.
                case 1:
                    setRingtoneFor(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFor(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFor(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Before Android M the WRITE_SETTINGS permission is granted at install time, so no runtime
     * check is made and the result is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * First step of the ringtone chain when the app may not modify system settings. OK opens the
     * system screen for this package with request code 50, and onActivityResult picks up from
     * there; Cancel or dismissal drops the pending request.
     */
    private void requestWriteSettingsFor(final int type, final int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent modify = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" URI makes the settings screen open for this application's
                        // own entry.
                        modify.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                        startActivityForResult(modify, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The system screen returns no useful result code, so access is checked again directly.
        // When granted and a request is still pending, the chain moves on to the
        // storage-permission step with the saved type and track; otherwise the pending pair is
        // cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermissionFor(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        // Passed on for every request code, so the base activity still sees results it started
        // itself.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the ringtone type code from requestStoragePermissionFor, and the track
     * comes from pendingPermissionTrack because the callback does not carry it. An empty or denied
     * result sets nothing. The pending pair is cleared afterwards for every code, including ones
     * handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Shared preferences file for playback modes (REPEAT_MODE and PLAYLIST_MODE), separate from
     * the activity-private preferences that saveListState writes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Scrolls the list to the row index stored by saveListState, defaulting to 0; it does nothing
     * before the layout manager exists.
     */
    private void restoreListScroll() {
        int listIndex = 0;
        SharedPreferences sp = this.getPreferences(MODE_PRIVATE);
        if (sp != null) {
            listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row (NO_POSITION becomes 0), plus the playlist's player state
     * and current index when a playlist exists. commit() writes synchronously, so the values are
     * on disk before onPause returns. Nothing is saved while layoutManager is null.
     */
    private void saveListState() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences sp = this.getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor spe = sp.edit();
                if (spe != null) {
                    spe.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        AudioService.PlaybackState pbs = playlist.playerState;
                        spe.putString("playerState", pbs.name());
                        spe.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    spe.commit();
                }
            }
        }
    }

    /**
     * True when the audio service holds a playlist that isSameAs this activity's list; it does not
     * say whether audio is currently sounding, and receivers and button updates use it to ignore
     * other playlists.
     */
    private boolean isPlaylistPlaying() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            playing = playlist.isSameAs(audioService.getPlaylist());
        }
        return playing;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * -1 means "derive from the theme": the text colour of the toolbar theme becomes themeColor,
     * and is left unchanged if the theme attribute is missing. Any other value is used as given.
     * themeColorAlt takes the theme's accent colour, falling back to themeColor. The play, pause
     * and stop icons are tinted with SRC_IN so only their shape keeps its alpha, and the title and
     * time texts get the same colour.
     */
    private void applyThemeColors(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            themeColor = toolbarTextColor;
        }
        themeColorAlt = themeColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            themeColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), themeColor);
        }

        ImageView button = (ImageView)this.findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)this.findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)this.findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(themeColor);
        }
        text = (TextView)this.findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(themeColor);
        }
        button = (ImageView)this.findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A device without a TelephonyManager counts as having phone service; only an explicit
     * PHONE_TYPE_NONE is treated as a device that cannot ring, which blocks the ringtone menu
     * entry and the ringtone type.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in order, each ending in a toast: external storage mounted, a playlist present, a
     * valid index (an index of -1 left over from the pending pair fails here), not a live stream,
     * and for the ringtone type a phone service. When all pass, SetRingtoneService receives the
     * item, the playlist folder and the type and does the work.
     */
    private void setRingtoneFor(int i, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(i) ? playlist.getItem(i) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getRingtoneTypeName throws for types other than ringtone, notification
                        // and alarm, and the callers in this class pass only those three.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneService = new Intent(this, SetRingtoneService.class);
                        ringtoneService.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneService.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneService.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneService);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Publishes the current list as the manager's playlist and starts SAVE to the shared JSON
     * file; PLAYLIST_SAVED comes back and is ignored.
     */
    private void savePlaylist() {
        Intent save = new Intent("com.zalrabex.music90s.radio.Radio77447.PlaylistManager.action.SAVE", null, this,
                Radio77447_PlaylistManager.class);
        save.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77447_playlist.json");
        Radio77447_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * Picks the shuffle mode to carry into a new list: the activity's playlist first, then the
     * audio service's mode, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode currentPlaylistMode() {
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
     * New and reloaded playlists keep the current playlist's repeat mode.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        return Playlist.repeatModeOf(playlist);
    }

    /* Show track position time */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is stored before the view lookup so the text survives even when the title view is
     * not yet available; onSaveInstanceState saves it and onCreate reapplies it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts the manager's LOAD for the JSON file with a maximum age in milliseconds. The callers
     * pass 86400000 (24 hours) or 0 when a track-info dialog is being restored. The answer arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent load = new Intent("com.zalrabex.music90s.radio.Radio77447.PlaylistManager.action.LOAD", null, this,
                Radio77447_PlaylistManager.class);
        load.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77447_playlist.json");
        load.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(load);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout that onCreate fills.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml. A null argument gives false, so a
     * live stream without a URI is treated like the known-bad case and shows empty info. Example:
     * lastBadHtml "x" and argument "y" gives true; argument "x" gives false.
     */
    private boolean differsFromLastBad(String html) {
        boolean differs = false;
        if (html != null) {
            if (lastBadHtml == null || !html.equals(lastBadHtml)) {
                differs = true;
            }
        }
        return differs;
    }

    /**
     * False when the cache service is not bound or the name is empty; otherwise the cache service
     * turns the stored name into a full path, which is checked on disk.
     */
    private boolean isCachedFilePresent(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    private static String analyticsEventName() {
        // Lower-cases the concatenation, so the result is "radio_event".
        return ("Radio" + "_event").toLowerCase();
    }

    /**
     * Empty or null messages are skipped so the reused toast is not shown blank.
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
     * The blink runnable toggles the time view; callers start it on a Paused state and stop it
     * when playback resumes, prepares or stops.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Needs the time view to be known, because after stopping it forces the view visible again
        // in case the last toggle hid it.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Re-finds the seek bar because onStop nulls it, then shows position zero on both the bar and
     * the time text.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Reconciles the cache service's entries with the current playlist on a worker thread. The
     * `activity` field must be set before execute, since doInBackground reads the playlist, cache
     * service and audio service through it. The result says whether any cache entry changed, and
     * onPostExecute then refreshes the adapter. The loops stop early once the task is cancelled.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        Radio77447 activity;
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // The cached flag is kept only while NetworkState.isConnected() is true and the
                // file exists; queued downloads start only when isDownloadAllowed() is true.
                boolean cacheUsable = NetworkState.isConnected();
                boolean online = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, the current-track check compares
                    // against AudioItem.empty() instead of the service's item.
                    AudioItem playingTrack = (playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem collectionItem = activity.playlist.getItem(i);
                        if (collectionItem != null) {
                            String downloadURI = collectionItem.uri;
                            boolean isCurrentTrack = collectionItem.isSameAs(playingTrack);
                            // Entries flagged cached lose the flag when the file cannot be used.
                            // Entries in state DOWNLOADED without the flag either gain it, when
                            // the file exists, or fall back to NONE, so the flag and the file on
                            // disk agree after the pass.
                            if (activity.audioCacheService.hasItem(downloadURI)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(downloadURI);
                                if (cacheItem.cached) {
                                    if (!(cacheUsable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(downloadURI, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(downloadURI, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(downloadURI, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // Queued remote, non-live tracks start downloading while downloads
                                // are allowed. Otherwise an entry still marked PLAYING or
                                // STREAMING is set to STOPPED unless it is the service's current
                                // track of this playlist.
                                if (online && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (collectionItem.isRemote() && !collectionItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(collectionItem.uri);
                                    }
                                } else {
                                    boolean cacheItemRunning = cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING;
                                    if (cacheItemRunning && (!playlistPlaying || !isCurrentTrack)) {
                                        activity.audioCacheService.setItemStatus(downloadURI, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The service's current track is then written with its live state,
                            // STREAMING or PLAYING while playing and PAUSED while paused, so rows
                            // show the right indicator even if a broadcast was missed.
                            if (playlistPlaying && isCurrentTrack) {
                                // Make sure playing and current track are reflected in the cache
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(downloadURI, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(downloadURI, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(downloadURI, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run. `continue` skips
                    // entries that are already consistent, so `updated` is raised only for entries
                    // whose flag or state was changed.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem collectionItem = activity.playlist.getItem(i);
                        if (collectionItem != null) {
                            String downloadURI = collectionItem.uri;
                            if (activity.audioCacheService.hasItem(downloadURI)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(downloadURI);
                                if (cacheItem.cached) {
                                    if (cacheUsable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(downloadURI, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheUsable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(downloadURI, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(downloadURI, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return updated;
        }

        /**
         * Refreshes the adapter only for a completed, uncancelled pass that changed something, and
         * only while the list view exists.
         */
        @Override
        protected void onPostExecute(Boolean updated) {
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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
     * Static entry points that take the activity as an argument, so helper classes holding a
     * Radio77447 reference can reach the private track-info state and showTrackInfo.
     */
    static void showLiveTrackInfo(Radio77447 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio77447 radio) {
        radio.pendingInfoTask = null;
    }

    static void clearPendingTrackInfoItem(Radio77447 radio) {
        radio.trackInfoItem = null;
    }

    static void resetTrackInfoScroll(Radio77447 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Receives a fetched stream result. The pending task and item are cleared at once so
     * cancelling no longer applies; the dialog work is posted to the handler. There the progress
     * dialog is removed, the title and the listener summary are built, artist, album and year are
     * blanked so their sections hide, and DIALOG_TRACK_INFO is shown. The texts are put into
     * fields first because onPrepareDialog reads them when the dialog is shown.
     */
    private void showTrackInfo(final AudioItem ti, final TrackInfo2 tirc) {
        pendingInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String title;
                    String shoutcast;
                    // TrackInfo2.empty() is compared by identity; the empty result, like null,
                    // gives the bare track title and an empty summary, which hides the summary
                    // section.
                    if (tirc != null && tirc != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");
                        TrackInfo2 td = tirc;

                        // A non-empty song title from the stream is placed under the track title
                        // after a blank line, e.g. "Station", an empty line, then "Artist - Song".
                        if (td.getSongTitle().length() > 0) {
                            title = ti.title + newLine + newLine + td.getSongTitle();
                        } else {
                            title = ti.title;
                        }
                        // A non-zero status selects the online text; the listener counts, peak,
                        // maximum and bitrate follow on separate lines.
                        shoutcast = getString(td.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newLine + getString(R.string.metadata_current_listeners, td.currentListeners, td.uniqueListeners)
                                + newLine + getString(R.string.metadata_peak_listeners, td.peakListeners)
                                + newLine + getString(R.string.metadata_max_listeners, td.maxListeners)
                                + newLine + getString(R.string.metadata_bitrate, td.bitrate);

                    } else {
                        title = ti.title;
                        shoutcast = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = ti.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Show the dialog
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad(ti.uri);
                }
            });
        }
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the row index; onContextItemSelected decodes both. The info entry
     * appears only when the row has an item, and the ringtone entry also needs a phone service.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && hasPhoneService()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Shows the service's position on the seek bar and time text, then reposts itself after 1000
     * ms while the service is playing, so the chain ends by itself on pause or stop. A position of
     * -1 shows "0:00". Without a seek bar it reposts through the time view instead.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Reschedule the next update
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {  // No seekbar, update only the time display
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    // Reschedule the next update
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Acts only while the service holds this playlist. The title is refreshed only when
     * trackTitleView is null, which playTrackAt and onStop arrange. Removing the callback before
     * posting keeps a single pending progressUpdater chain instead of adding one per call. The
     * play/pause buttons follow the service's playing flag.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                setCurrentTimeText((position != -1 ? TimeFormatter.format(position) : "0:00"));

                // Update the time display to reflect changes in position
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else setCurrentTimeText("0:00");
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Moves the playlist cursor and reads the item through the adapter, so recyclerView must
     * already be set. The service gets this playlist and a PLAY intent with TRACK_INDEX. Clearing
     * trackTitleView makes updatePlaybackUi fetch the new title. When the service is not yet bound
     * it is bound here, and onServiceConnected refreshes the UI instead.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            play.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", index);
            startService(play);

            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(play, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist, so events from another
     * screen's list do not move these controls. STATE_CHANGED updates the buttons, title, progress
     * and blinking; POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, because valueOf throws for
                // anything else.
                switch (AudioService.PlaybackState.valueOf(stateString)) {

                    // Preparing shows the pause button straight away and resets progress to zero
                    // before the first position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopped blanks the title unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused starts the blinking time display; the other states stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so their playing indicators follow the
                // service; recyclerView must be set here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the progress bar to reflect changes in position
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. Non-empty text arriving while the
                // service is stopped, with a title other than no_track showing, is blanked so a
                // stopped player does not show a stale title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);

            } else if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /* Hands the new playlist to the audio service, keeping the current track where possible */
    private void migratePlaylist(Playlist pfl) {
        // The new list is handed over directly when the service has no playlist. When the
        // service's list neither matches the activity's current list nor isSameAs the new one, the
        // method returns without touching the service. Otherwise the current index is carried
        // over: the service's index is kept if it still points at the playing item; if not, the
        // item is looked up in the new list by identity, then by URI, and -1 leaves the new list's
        // index alone. The service's playback state is copied onto the new list before it is set
        // on the service.
        if (audioService != null && pfl != null) {
            Playlist plp = audioService.getPlaylist();
            if (plp != null) {
                Playlist.prepare();
                if (!plp.matches(playlist)) {
                    if (!plp.isSameAs(pfl)) {
                        return;
                    }
                    int plst = plp.getCurrentIndex();
                    if (plst == -1 || !AudioItem.areSame(plp.getItem(plst), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            plst = pfl.indexOf(item);
                            if (plst == -1) plst = pfl.indexOfUri(item.uri);
                        } else {
                            plst = -1;
                        }
                    }
                    if (pfl.isValidIndex(plst)) pfl.setCurrentIndex(plst);
                }
                pfl.playerState = audioService.getState();
            }
            audioService.setPlaylist(pfl);
            audioService.playerType = 3;
        }
    }

    /**
     * LOADED and EXPANDED both replace the playlist with the manager's result, keep the current repeat
     * mode, force the shuffle mode and migrate the service. wasPlaying is computed before the replacement
     * because it compares against the old playlist; a service without a playlist counts as true.
     * LOADED also saves the list and refreshes the playback UI. EXPANDED hides the refresh action
     * even when no playlist was returned.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalrabex.music90s.radio.Radio77447.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean wasPlaying = audioService == null ? false : (audioService.getPlaylist() != null ? audioService.getPlaylist().isSameAs(playlist) : true);
                Playlist.RepeatMode pendingMode = currentRepeatMode();
                Playlist.ShuffleMode pmode = currentPlaylistMode();
                Playlist pfl = Radio77447_PlaylistManager.getCurrentPlaylist();
                if (pfl != null) {
                    playlist = pfl;
                    playlist.repeatMode = pendingMode;
                    playlist.shuffleMode = pmode;
                    migratePlaylist(playlist);

                    updateRecyclerView();
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.zalrabex.music90s.radio.Radio77447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list was found, so the list is rebuilt from the resource arrays
                // through EXPAND.
                expandPlaylist();

            } else if ("com.zalrabex.music90s.radio.Radio77447.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = audioService == null ? false : (audioService.getPlaylist() != null ? audioService.getPlaylist().isSameAs(playlist) : true);
                Playlist.RepeatMode pendingMode = currentRepeatMode();
                Playlist.ShuffleMode pmode = currentPlaylistMode();
                Playlist pfl = Radio77447_PlaylistManager.getCurrentPlaylist();
                if (pfl != null) {
                    playlist = pfl;
                    playlist.repeatMode = pendingMode;
                    playlist.shuffleMode = pmode;
                    migratePlaylist(playlist);

                    updateRecyclerView();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();

            } else if ("com.zalrabex.music90s.radio.Radio77447.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.zalrabex.music90s.radio.Radio77447.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must name a PlaylistStatus constant. Only ERROR_EXPANDING acts, by hiding
                // the refresh spinner that expandPlaylist showed.
                String status = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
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

    /* Interface to AudioService */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference, whose get() can return
            // null, which is why later steps check audioService again.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Refreshes the controls first, then restarts blinking when the service is paused on
            // this playlist, so a restored screen matches a paused player.
            updatePlaybackUi();

            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Migrate playlists
            if (playlist != null && audioService != null) {
                Playlist ap = audioService.getPlaylist();
                if (ap != null && ap.size() != 0) {
                    // When the service already holds the same list, the activity adopts the
                    // service's instance, which carries the live index and state, and points the
                    // adapter at it. A service without a list, or with an empty one, receives the
                    // activity's list instead.
                    if (playlist.isSameAs(ap)) {
                        playlist = ap;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(ap);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Pending playback starts once the service exists: the launch intent's track takes
                // priority over a pending list load, which starts at row 0. Both flags are cleared
                // so playback does not start a second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlaylistLoad = false;
                } else if (pendingPlaylistLoad) {
                    playTrackAt(0);
                    pendingPlaylistLoad = false;
                }
            }
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    /* Interface to AudioCacheService */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service gets the shared cache file name first and then preloads this
            // station's cache file; the order matters because preload runs after the current file
            // is set.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio77447_cache.dat");
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // pendingTask is dropped with the connection.
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Ids for the managed dialogs: showDialog calls onCreateDialog the first time an id is used
     * and onPrepareDialog on every show, until removeDialog discards the instance.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Same sentinel value that applyThemeColors treats as "derive from theme".
     */
    private static final int COLOR_NONE = -1;
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int vibrantTextColor) {
        if (vibrantColor != COLOR_NONE) {
            toolbarColor = vibrantColor;
            LinearLayout musicContainer = (LinearLayout)findViewById(R.id.music_controls);
            if (musicContainer != null) {
                musicContainer.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(vibrantTextColor);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;
        switch(id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear showingTrackInfo, so a later rotation
                                // does not reopen a closed dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so the next request builds a fresh one and a late result is not shown.
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // Posted so the scroll runs after the new text has been laid out;
                                // scrolling earlier would be clamped to the old content height.
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                }
                break;

            // Preparing the progress dialog starts the fetch for trackInfoItem, which is set by
            // the context menu or restored from saved state. Live streams use StreamInfoTask2
            // unless the URL matches lastBadHtml, in which case empty info is shown. Assets are
            // read from the APK under playlist.folder, or by uri alone while there is no playlist.
            // Other tracks use StreamInfoTask.
            case DIALOG_GETTING_TRACK_INFO:
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    if (item.type.isLiveStream()) {
                        // A live stream whose URL equals lastBadHtml, or has no URL, skips the
                        // network fetch and goes straight to showTrackInfo with empty info.
                        if (differsFromLastBad(item.uri)) {
                            trackInfoItem = item;

                            // The task is stored before execute so cancelling the progress dialog
                            // or onDestroy can stop it.
                            StreamInfoTask2 task = new StreamInfoTask2(new Radio77447$15(this, item));

                            pendingInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        if (item.isAsset()) {
                            // Load metadata from the bundled asset
                            MetadataLoader task = new MetadataLoader(new Radio77447$16(this, item));
                            pendingInfoTask = task;
                            try {
                                String filename = item.uri;
                                // The asset path is the playlist folder plus the URI, e.g. folder
                                // "music" and uri "a.mp3" give "music/a.mp3"; without a playlist
                                // or with an empty folder the URI alone is opened.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor infile = getAssets().openFd(filename);
                                task.execute(infile);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Radio77447$17(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(new Radio77447$16(this, item));
                            pendingInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no item there is nothing to fetch. The removal and its toast are posted
                    // so they run after showDialog has finished.
                    if (handler != null) {
                        handler.post(new Radio77447$18(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedIndex = item.getItemId();
        if (selectedIndex != -1) {
            int selectedMenuId = item.getGroupId();
            AudioItem selectedItem;
            switch (selectedMenuId) {
                case 1:
                    // Ringtone, notification and alarm actions check write-settings access first;
                    // with access the storage permission step runs next, and without it the
                    // settings screen is requested and the chain resumes in onActivityResult.
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(1, selectedIndex);
                        } else {
                            requestWriteSettingsFor(1, selectedIndex);
                        }
                    }
                    break;

                case 2:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(2, selectedIndex);
                        } else {
                            requestWriteSettingsFor(2, selectedIndex);
                        }
                    }
                    break;

                case 3:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(3, selectedIndex);
                        } else {
                            requestWriteSettingsFor(3, selectedIndex);
                        }
                    }
                    break;

                case 4:
                    if (showShareMenu) {
                        Intent share = null;
                        if (playlist != null) {
                            selectedItem = playlist.getItem(selectedIndex);
                            if (selectedItem != null) {
                                String text = describeNowPlaying(selectedItem);
                                // When the described text is empty the station name is shared
                                // instead.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                }

                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(selectedIndex);
                        if (selectedItem != null) {
                            // Storing the item before showDialog matters: onPrepareDialog for the
                            // progress dialog reads trackInfoItem to start the fetch.
                            trackInfoItem = selectedItem;

                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(selectedIndex);
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            // Separate ids from IdGenerator keep this PendingIntent and the nested
                            // load intent below from matching earlier ones, since PendingIntents
                            // with the same request code and equal intents are the same object.
                            final int intentId = IdGenerator.nextId();

                            // Build a PendingIntent that starts playback once the download completes
                            final Playlist fplaylist = playlist;   // local copy
                            String trackTitle = selectedItem.title;
                            Intent playFavorite = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
                            playFavorite.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", selectedIndex);
                            playFavorite.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                            if (fplaylist != null) {
                                playFavorite.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", fplaylist.id);
                            }
                            playFavorite.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio77447_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playFavorite.putExtra("com.zalrabex.music90s.radio.extra.TITLE", trackTitle);
                            }
                            Intent playlistLoadIntent = Radio77447_PlaylistManager.createLoadIntent(this, "Radio77447_playlist.json");
                            // The play intent carries a PendingIntent for the manager's load
                            // intent, plus the playlist id and action prefix, so the service can
                            // reload this list before playing the downloaded track.
                            playFavorite.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0));

                            PendingIntent pendingPlay = PendingIntent.getService(this, intentId, playFavorite, 0);
                            if (pendingPlay != null) {
                                // Download the file and execute the pending intent when finished
                                if (audioCacheService != null) {
                                    // With the cache service bound the download is requested
                                    // directly; otherwise a DOWNLOAD intent with AUTOPLAY starts
                                    // the service and hands it the same pending play intent.
                                    audioCacheService.download(selectedItem.uri, false, true, pendingPlay);

                                } else {
                                    Intent downloader = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloader.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", selectedItem.uri);
                                    downloader.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                                    downloader.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", pendingPlay);
                                    startService(downloader);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();

                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }

                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(selectedIndex);
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selectedItem.uri);

                            } else {
                                // Same fallback as above, but AUTOPLAY is false, so the file is
                                // only downloaded.
                                Intent downloader = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloader.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", selectedItem.uri);
                                downloader.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                                startService(downloader);
                            }
                        }
                    }
                    break;

                case 13:
                    if (playlist != null && audioCacheService != null) {
                        selectedItem = playlist.getItem(selectedIndex);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrackAt(selectedIndex);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only on the row that is the current track of the
                        // service's playlist, so choosing them on another row does nothing.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pause);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stop);
                        }
                    }
                    break;

                case 18:
                    boolean updateRecycler = false;
                    if (audioService != null && playlist != null) {
                        // For the current track playback stops first, then the cache entry's size
                        // is set to 0. For other rows only the size is reset, and only while the
                        // cache service is bound; the rows are redrawn afterwards.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(selectedIndex), 0);
                            }
                            updateRecycler = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(selectedIndex), 0);
                            updateRecycler = true;
                        }
                        if (updateRecycler) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(selectedIndex);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                // With the cache service bound the file is deleted directly;
                                // otherwise a DELETE intent carries the URI to the service.
                                audioCacheService.deleteCachedFile(selectedItem.uri);

                            } else {
                                Intent deleter = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleter.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", selectedItem.uri);
                                startService(deleter);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onTrackClick(int index) {
        if (index < 0 ) return;
        playTrackAt(index);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Creates the adapter on first use, with the activity as both listeners, or points the
     * existing one at the current list, then restores the scroll. Pending playback starts only
     * when the service is stopped, or paused on another playlist, so an ongoing session of this
     * list is not restarted. autoPlayTrack is consumed even when nothing starts, and with nothing
     * pending the method returns before touching pendingPlaylistLoad.
     */
    private void updateRecyclerView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77447));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            boolean playlistPlaying;
            if (autoPlayTrack >= 0) {
                playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else if (pendingPlaylistLoad) {
                playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            pendingPlaylistLoad = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Refresh state is saved so a rotation during an expand keeps the spinner and the refresh
        // item.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is handing over an instance; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio77447_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        // Saves the list position and playback index here, because onPause is the last callback
        // certain to run before the process may be killed.
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio77447_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (fetchTask != null) {
            fetchTask.cancel(/*mayInterruptIfRunning=*/true);
            fetchTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is always shown as an action with its icon when enabled, and removed from
        // the menu otherwise.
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
        // The refresh item is kept only for expandable lists; a spinner requested before the menu
        // existed is shown now that refreshMenuItem is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.share:
                String text = "";
                // Share text priority: the service's now-playing text while it is active (not the
                // no_track text), plus the URI of a remote current item; then the playlist's
                // current item; then the station name.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (text.length() > 0) text += " ";
                        text = text + track.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeNowPlaying(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(share);
                handled = true;
                break;

            case R.id.refresh:
                // Saves the list position before asking the manager to expand the list again.
                saveListState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one they fall through to the base class.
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

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio77447_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep the id from their own layout. When inflation
            // returns nothing the stub is hidden.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        // The layout must contain the recycler view, since it is used without a null check here
        // and in later calls.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                // A saved pending item means a fetch was running before recreation;
                // onPrepareDialog for the progress dialog restarts it from this field.
                gettingTrackInfo = true;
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
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh launch, so a rotation does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingPlaylistLoad = false;
        if (!Radio77447_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable list is loaded through the manager. The maximum age is 24 hours in the
            // normal case and 0 when a track-info dialog is showing or pending. Otherwise the
            // playlist is built synchronously from the four resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77447_track_types, R.array.Radio77447_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio77447/radio_playlist_406541_432666_77447";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio77447_track_files,
                        R.array.Radio77447_track_titles, R.array.Radio77447_track_descriptions,
                        R.array.Radio77447_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = currentPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                updateRecyclerView();
            }
        } else {
            // The manager is already loading or expanding, so no new request is sent. The flags
            // are recomputed only on a fresh launch, since the Bundle supplied them otherwise. A
            // running expand gets its spinner back.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio77447_track_types, R.array.Radio77447_track_files);
            }
            if (Radio77447_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        applyThemeColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Initialisation continues in playbackConnection.onServiceConnected()
            Intent serviceIntent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.Radio77447.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77447.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77447.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77447.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The pause button shows only when the caller reports playing and the service holds this
     * playlist; otherwise the play button shows. Either way exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean playlistPlaying = isPlaying && isPlaylistPlaying();
        if (playButton == null) playButton = (ImageButton)this.findViewById(R.id.play);
        if (playButton != null) {
            if (playlistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playlistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // Play hands this playlist to the service and starts it at the playlist's current
                // index, or at 0 when there is no playlist.
                case R.id.play: {   // Play the playlist that matches the 'playlist' member
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int playIndex = 0;
                        if (playlist != null) {
                            playIndex = playlist.getCurrentIndex();
                        }
                        play.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", playIndex);
                        play.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                        startService(play);

                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pause);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stop);
                    }
                    break;
                }
                case R.id.prev: {
                    // While the service plays this list, previous and next go to the service;
                    // otherwise the playlist's own cursor moves and the rows are redrawn without
                    // starting playback.
                    if (isPlaylistPlaying()) {
                        Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prev);
                    } else if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlaylistPlaying()) {
                        Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(next);
                    } else if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF to
                    // ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast.
                    if (currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = currentRepeatMode();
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
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Applies the mode to the service and to the activity's list, then persists it as REPEAT_MODE
     * in the audio preferences. Menu calls pass a null message, so no toast is shown for them.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("REPEAT_MODE", repeatMode.name());
                spe.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the activity's list and on the service's list, which may be the same
     * object, and persists it as PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("PLAYLIST_MODE", mode.name());
                spe.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77447_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens are named by a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static helper with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
