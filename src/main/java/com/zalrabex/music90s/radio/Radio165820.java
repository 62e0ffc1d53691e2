/*
 * Runs a radio playlist screen: it lists the station's tracks in a RecyclerView and drives a bound
 * AudioService by starting it with action intents such as play, pause, stop, previous and next. A
 * separate playlist manager service loads, expands and saves the playlist file and reports back
 * through local broadcasts, which PlaylistManagerReceiver turns into the `playlist` field shown in
 * the list. onStart binds the audio service and registers three local receivers, and onStop saves,
 * unbinds and unregisters them, so broadcasts reach the screen only between those two calls. Row
 * context menus offer track info, ringtone, notification and alarm sounds, sharing and cache
 * actions. Track info loads in the background while progress dialog 3 is up, then appears in
 * dialog 2, built from fields that survive rotation through the saved instance state.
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
 * Serves as the click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, so taps and long presses on rows arrive here as a track position.
 */
public class Radio165820 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /*
     * Lifecycle
     * ================================================================================================
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Steps run in a fixed order: controls, list, station, restored state, auto-play request,
        // then choosing the playlist source. The playlist step needs the restored
        // `showingTrackInfo` and pending item first, because they decide the maximum age passed to
        // loadPlaylist.
        super.onCreate(savedInstanceState);

        // Kept in a field because onStart registers and onStop unregisters the three receivers
        // through this same instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Title
        setToolbarTitle(R.string.Radio165820_activity_title);

        // Cache buttons
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls stub is inflated only if the layout still holds it. Setting the inflated id
        // to NO_ID makes the inflated root keep the id from its own layout instead of taking a new
        // one.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only while its field is still null; updateControls repeats the
        // same lazy lookup, so either path may set the field first.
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

        // Recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The field starts at -1, so each new instance takes the default station index. The
        // station name is the fallback share text when no track text can be built.
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        // Get saved state, if any
        boolean isGettingTrackInfo = false;
        // On recreation the track-info dialog state, status line and menu flags are read back
        // under the keys onSaveInstanceState writes. A parcelable under "GettingTrackInfo" means a
        // track-info load was running when the old instance went away.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            isGettingTrackInfo = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Writes both the field and the title view, so the status text shown before rotation
            // reappears before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-play request from the launching intent
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play track is read only on a first creation and forced to -1 after
            // recreation, so rotating does not start the requested track again. -1 means no
            // request; refreshList and onServiceConnected act on any value of 0 or more.
            autoPlayIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Load playlist from persistence file, if it's saved, or expand or build it otherwise
        if (!Radio165820_PlaylistManager.isLoadingOrExpanding(this)) {

            // There's no saved file. See if it's expandable...
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio165820_track_types, R.array.Radio165820_track_files
            );
            if (playlistExpandable) {

                // We can expand it. Load it first, with a max age unless track info is being restored.
                needRefreshAction = true;
                // Worked value: on a fresh start with no track-info dialog shown or loading,
                // maxAge is 86400000 ms, which is one day. When track info is being shown or
                // fetched, 0 is passed instead.
                long maxAge = !showingTrackInfo && !isGettingTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {

                // There's no file to load, and we can't expand a playlist either. So build the playlist inline.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio165820/radio_playlist_406541_432666_165820";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(
                        this,
                        R.array.Radio165820_track_files,
                        R.array.Radio165820_track_titles,
                        R.array.Radio165820_track_descriptions,
                        R.array.Radio165820_track_types
                );
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Neither `playlist` nor `audioService` is set yet during onCreate, because
                // binding happens in onStart, so getPlaylistMode resolves to SEQUENTIAL here.
                tracksExpander.shuffleMode = getPlaylistMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.ownerClassName = getClass().getName();
                playlist = tracksExpander.build();

                // Attaches the adapter and restores the scroll position. The auto-play part of
                // refreshList does nothing while `audioService` is still null; onServiceConnected
                // handles the request later.
                refreshList();
            }
        } else {
            // Expandability is recomputed only on a first creation. After recreation the flags
            // restored from the bundle are kept as they were.
            if (savedInstanceState == null) {

                // The playlist has been saved previously. See if it could be expanded now.
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Radio165820_track_types, R.array.Radio165820_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            // While an expansion is still running, the refresh item's action view is expanded now,
            // or progressPending is set so onCreateOptionsMenu expands it once the menu exists.
            if (Radio165820_PlaylistManager.isExpanding(this)) {
                showRefreshMenuItem();
            }
        }

        // Get volume controls to work right
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Stores the current rotation in lastRotation.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply color
        applyToolbarColor(-1);
    }

    /**
     * serviceBindRequested and the null checks on each receiver keep a repeated onStart from
     * binding or registering twice before onStop has undone it. The three receivers listen to the
     * audio service, the ringtone service and the playlist manager.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The bind intent carries the START action and player type 3. BIND_AUTO_CREATE creates
            // the service if it is not running, and audioConnection's onServiceConnected later
            // sets `audioService`.
            Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // The audio receiver takes state, now-playing text, position, track-change and error
        // broadcasts. It drops all of them while the service is playing another playlist.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            // Each playlist manager action carries the Radio165820 prefix, so only broadcasts from
            // this screen's manager match: loaded, not loaded, saved, expanded and error.
            IntentFilter playlistFilter = new IntentFilter("com.zalrabex.music90s.radio.Radio165820.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.zalrabex.music90s.radio.Radio165820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.zalrabex.music90s.radio.Radio165820.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.zalrabex.music90s.radio.Radio165820.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.zalrabex.music90s.radio.Radio165820.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Refreshes title, time and buttons right away when the service is already bound from an
        // earlier start. Before the first connection `audioService` is null, so this does nothing
        // and onServiceConnected covers it.
        updateNowPlaying();
    }

    /**
     * Share is shown as an action or removed entirely, depending on shareMenuEnabled.
     * refreshMenuItem is kept only when needRefreshAction is set, and a progress request made
     * before the menu existed (progressPending) is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that set result to true stop here. The shuffle items leave result false, so the
        // superclass also receives them after the mode is changed.
        boolean result = false;
        switch (item.getItemId()) {
        // Playlist
            case R.id.refresh: {
                // Refresh saves the scroll position and current track first, then starts a new
                // expansion, which also expands the refresh item's action view until the manager
                // answers.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
        // "Now playing" list
            case R.id.goto_current_track: {
                // The current-track item only shows the "no current track" toast, whatever the
                // playback state is.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // The repeat items act only when a playlist exists; with none, result stays false and
            // the superclass receives the item.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            case R.id.stop: {
                // Stop asks the bound service for its own stop action and starts that service
                // class with it, so stopping is a service intent rather than a direct method call.
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass()
                    );
                    startService(stopIntent);
                }
                result = true;
                break;
            }
            case R.id.share: {
                // Share text is chosen in this order: the service's now-playing text plus the item
                // URI for remote items while the service is active, then the text for the
                // playlist's current item, then the station name. Example: active, text "Song",
                // remote URI U gives listening_to("Song") followed by " U".
                String shareText = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    // The "no track" placeholder is never shared as though it were a title.
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item_ = audioService.getCurrentItem();
                    if (item_ != null && item_.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item_.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildListeningText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                result = true;
                break;
            }
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items added by onCreateTrackContextMenu carry the row position as item id and the action
        // as group id. Any group without a case sets handled to false and goes to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            boolean handled = true;
            switch (item.getGroupId()) {
                case 1: {
                    // Groups 1 to 3 (ringtone, notification, alarm) share one chain:
                    // write-settings permission, then storage permission, then setRingtone. The
                    // group number doubles as the permission request code, so
                    // onRequestPermissionsResult can tell which sound type to set.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, position);
                        } else {
                            // Setting a ringtone needs the write settings permission; onActivityResult() continues from there.
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }
                // Shares the long-pressed row rather than the playing track. A missing item or
                // playlist shows an error toast and starts no activity.
                case 4: {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item_ = playlist.getItem(position);
                            if (item_ != null) {
                                String text = buildListeningText(item_);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                }
                // Stores the row's item in pendingItem and shows progress dialog 3;
                // onPrepareDialog then starts the load for that item.
                case 6: {
                    if (playlist != null) {
                        AudioItem item_ = playlist.getItem(position);
                        if (item_ != null) {
                            pendingItem = item_;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Download-then-play for downloadable, non-live items. A PLAY intent for this row
                // is wrapped in a PendingIntent and given to the cache service as its autoplay
                // intent. The play intent also carries a second PendingIntent that loads the saved
                // playlist file.
                case 11: {
                    if (playlist != null) {
                        AudioItem item_ = playlist.getItem(position);
                        if (item_ != null && item_.isDownloadable() && !item_.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // IdGenerator.nextId(). Intents that differ only in extras count as
                            // equal. With flags 0, reusing a request code would return the earlier
                            // PendingIntent with the earlier track's extras.
                            int requestCode = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String title = item_.title;
                            Intent playIntent = new Intent(
                                    "com.zalrabex.music90s.radio.audio.action.PLAY",
                                    null, this, AudioService.class
                            );
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio165820_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
                            }
                            // Targets the same "Radio165820_playlist.json" file that savePlaylist
                            // writes and loadPlaylist reads.
                            Intent loadIntent = Radio165820_PlaylistManager.createLoadIntent(this, "Radio165820_playlist.json");
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service is called directly. Otherwise the same
                                // request goes out as a DOWNLOAD intent, started on the
                                // application context with AUTOPLAY true and the PendingIntent
                                // attached.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item_.uri, false, true, autoplayIntent);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    cacheIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", item_.uri);
                                    cacheIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(cacheIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the row and take the same path as a plain row tap.
                case 14:
                case 15: {
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Download only: like group 11 but with AUTOPLAY false and no PendingIntent. Live
                // streams and non-downloadable items are skipped.
                case 12: {
                    if (playlist != null) {
                        AudioItem item_ = playlist.getItem(position);
                        if (item_ != null && item_.isDownloadable() && !item_.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent(
                                        "com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class
                                );
                                cacheIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", item_.uri);
                                cacheIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.downloadFile(item_.uri);
                            }
                        }
                    }
                    break;
                }
                // Cancelling a download needs a bound cache service; without one the request is
                // dropped.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item_ = playlist.getItem(position);
                        if (item_ != null) {
                            audioCacheService.cancelDownload(item_.uri);
                        }
                    }
                    break;
                }
                // Deletes the row's cached file, either by a direct call or through a DELETE
                // intent when the cache service is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem item_ = playlist.getItem(position);
                        if (item_ != null) {
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent(
                                        "com.zalrabex.music90s.radio.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class
                                );
                                cacheIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", item_.uri);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.deleteCachedFile(item_.uri);
                            }
                        }
                    }
                    break;
                }
                // Stop (17) and pause (16) act only when the row is the service's current track in
                // this same playlist. Autoplay is turned off before the intent is sent.
                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null, this, audioService.getClass()
                        );
                        startService(stopIntent);
                    }
                    break;
                }
                case 16: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(),
                                null, this, audioService.getClass()
                        );
                        startService(pauseIntent);
                    }
                    break;
                }
                // If the row is the service's current track, playback stops and, when the cache
                // service is bound, the row's cached size is set to 0; the list is then redrawn.
                // For any other row the size reset and redraw happen only with a bound cache
                // service.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean currentSong = false;
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            currentSong = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                                currentSong = true;
                            }
                        }
                        if (currentSong) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                default: {
                    handled = false;
                    break;
                }
            }
            if (handled) {
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onPause() {
        // Saves the list position and current track to preferences. configRetained is cleared here
        // and set again only by onRetainCustomNonConfigurationInstance during a configuration
        // change.
        super.onPause();
        saveListState();
        configRetained = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        // Undoes onStart. An expandable playlist is saved unless the manager is already saving or
        // expanding it, the cache task is cancelled, the service is unbound and the receivers are
        // unregistered. Clearing serviceBindRequested lets the next onStart bind again.
        super.onStop();
        if (playlistExpandable && !Radio165820_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // Dropping the title view makes setTrackTitle look it up again, and updateNowPlaying
        // writes the title only while this field is null.
        trackTitleView = null;
        // Removes pending progress ticks that were posted through the time view.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        seekBar = null;
        hideRefreshMenuItem();
    }

    @Override
    public void onDestroy() {
        // Cancels a running track-info task and forgets its item before the instance goes away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        // Back from the stopped state with an expandable playlist: ads are refreshed, then the
        // list is expanded again if the manager's status is EXPANDED, or reloaded with the one-day
        // maximum age if it is SAVED. Any other status changes nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio165820_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys that onCreate reads back. The scroll offset is read from the dialog's
        // scroll view only while track info is showing; otherwise that key is not written and
        // onCreate falls back to 0.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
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
        // Marks that this instance is being handed across a configuration change.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Ad-network load delay
     */

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad again into the same layout that onCreate used.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Toolbar customization
     */

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int buttonColor, int textColor) {
        // A button color of -1 leaves the controls background unchanged; any other value becomes
        // the background. The text color then goes through applyToolbarColor, where -1 again means
        // the theme's color.
        if (buttonColor != -1) {
            toolbarColor = buttonColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio165820_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a resource array, not from the manifest.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /*
     * Track list
     * ================================================================================================
     */

    @Override
    public final void onTrackClick(int index) {
        // A negative index, which is what a row without an adapter position reports, is ignored.
        // Any other index is played and handled like context groups 14 and 15.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Items are added with the action as group id and the row position as item id, which
        // onContextItemSelected decodes. Track info needs a non-null item, and the ringtone item
        // also needs a phone radio.
        if (playlist != null
                && playlist.isValidIndex(position)) {
            AudioItem item_ = playlist.getItem(position);
            if (item_ != null) {
                menu.setHeaderTitle(item_.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Permissions
     */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the return from the write-settings screen opened by
        // requestWriteSettingsPermission. If the permission is now granted, the saved request
        // resumes at the storage-permission step; if not, the saved pair is reset to -1.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // We have permission to write to settings.
                if (permissionRequestCode != -1
                        && permissionItemId != -1) {
                    requestRingtonePermission(permissionRequestCode, permissionItemId);
                }
            } else {
                // We don't have permission to write to settings, so forget the request.
                permissionRequestCode = -1;
                permissionItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 map to ringtone, notification and alarm. An empty grantResults
        // array counts as a denial. The pending pair is cleared after every result, including
        // codes passed to the superclass.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        permissionRequestCode = -1;
        permissionItemId = -1;
    }

    /*
     * Menus
     * ===============================================================================================
     */

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the indeterminate progress shown while track info loads. Dialog 2 shows the
        // filled track-info view, and both OK and cancel clear showingTrackInfo, so a closed
        // dialog is not saved as showing.
        Dialog dialog = null;
        switch (id) {

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and removes dialog 3 entirely, so the next
                        // showDialog(3) builds a new one and runs onPrepareDialog again.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            Radio165820.this.removeDialog(3);
                        }
                    }
                });
                break;
            }

            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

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

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each showing of a managed dialog. For dialog 2 it copies the trackInfo
        // fields into the view, and for dialog 3 it starts the background load for pendingItem.
        super.onPrepareDialog(id, dialog);

        TextView textView;

        switch (id) {

            case 2: {
                // The title falls back to a "no title" string. Each of the other sections (artist,
                // album, year, stream stats, description) shows its heading, divider and text only
                // when the text is non-empty; otherwise all three are GONE, so empty sections take
                // no space.
                if (showingTrackInfo && trackInfoView != null) {
                    final ScrollView scrollView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(R.string.track_has_no_title);
                        }
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View AlbumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View AlbumLineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (AlbumHeadingView != null) {
                            AlbumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (AlbumLineView != null) {
                            AlbumLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (AlbumHeadingView != null) {
                            AlbumHeadingView.setVisibility(View.GONE);
                        }
                        if (AlbumLineView != null) {
                            AlbumLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View YearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View YearLineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (YearHeadingView != null) {
                            YearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (YearLineView != null) {
                            YearLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (YearHeadingView != null) {
                            YearHeadingView.setVisibility(View.GONE);
                        }
                        if (YearLineView != null) {
                            YearLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a posted runnable, so the scroll
                            // happens after the description text has been laid out.
                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case 3: {
                if (pendingItem != null) {
                    final AudioItem item_ = pendingItem;

                    // Start asynchronous load for this resource
                    if (item_.type.isLiveStream()) {
                        // isNewHtml is false for a null URI or one equal to lastBadHtml; in that
                        // case an empty TrackInfo2 is shown at once instead of starting a fetch.
                        if (isNewHtml(item_.uri)) {
                            // Get shoutcast metadata instead.
                            pendingItem = item_;
                            // Each task is stored in pendingTask, so cancelling dialog 3 or
                            // destroying the activity can stop it; the callback object gets the
                            // item it reports on.
                            StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new Radio165820$15(this, item_));
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(item_.uri);
                        } else {
                            showTrackInfo(item_, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item_;
                        if (item_.isAsset()) {
                            MetadataLoader loader = new MetadataLoader(new Radio165820$16(this, item_));
                            pendingTask = loader;
                            try {
                                String assetName = item_.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset names are relative to the playlist folder. Example: folder
                                // "radio" and URI "a.mp3" open "radio/a.mp3", while a null or
                                // empty folder leaves "a.mp3" as it is.
                                if (folder != null && !"".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetName);
                                loader.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio165820$17(this, item_));
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(new Radio165820$16(this, item_));
                            pendingTask = streamTask;
                            streamTask.execute(item_.uri);
                        }
                    }
                } else {
                    // Nothing to load, so take the progress dialog down
                    if (handler != null) {
                        handler.post(new Radio165820$18(this));
                    }
                }

                break;
            }

            default: {
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /*
     * Utility
     * ================================================================================================
     */

    private void setTrackTitle(String title) {
        // Stores the text in statusText, so onSaveInstanceState keeps it across rotation, then
        // writes it to the view. The view is looked up lazily because onStop and playTrack set it
        // to null.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String title) {
        // Looks up the time view lazily; progressRunnable and updateNowPlaying rely on this lookup
        // having set timeCurrentView before they post ticks.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(title);
        }
    }

    /**
     * Compares a URI with lastBadHtml. Example: with lastBadHtml "u1", the URI "u1" gives false
     * and "u2" gives true; null always gives false.
     */
    private boolean isNewHtml(String html) {
        if (html == null) {
            return false;
        }
        if (html.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }

    private boolean cachedFileExists(String fileName) {
        // True only with a bound cache service, a non-empty name and an existing file at the
        // service's path for that name. The checks short-circuit, so getFilePath is never called
        // with a null or empty name.
        return audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void applyToolbarColor(int textColor) {
        // With -1, themeColor is read from the toolbar theme, and stays unchanged when no toolbar
        // theme is set (id 0). Any other value is used as given. toolbarTextColor becomes the
        // theme's accent for that color, or stays themeColor without a theme.
        if (textColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                themeColor = textColor;
            }
        } else {
            themeColor = textColor;
        }
        toolbarTextColor = themeColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), themeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN replaces the icon's color with themeColor while keeping its alpha, so the
            // icon shape stays the same.
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private static String getAnalyticsEventName() {
        // Returns "radio_event": the lowercased type name followed by "_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void updateControls(boolean playing) {
        // Shows exactly one of play or pause. Playing counts only when the service holds this
        // playlist, so playback from another playlist leaves the play button showing here.
        playing = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isPhoneAvailable() {
        // A missing TelephonyManager counts as available; only PHONE_TYPE_NONE returns false,
        // which blocks the ringtone item and the ringtone type in setRingtone.
        TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (phone == null
                || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        // Only a writable mount passes; MEDIA_MOUNTED_READ_ONLY and other states count as not
        // mounted.
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }


    /*
     * Ringtone and write settings
     * ================================================================================================
     */

    private boolean canWriteSettings() {
        // Below API 23 the write-settings permission is granted at install, so this returns true.
        // From API 23 on it is a special setting, checked with Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void requestWriteSettingsPermission(final int requestCode, int itemId) {
        // Stores the pending request, then asks the user. OK opens the system write-settings
        // screen for this package with request code 50, and onActivityResult resumes from there.
        // Cancel, the negative button or dismissing the dialog clear the pending pair.
        permissionRequestCode = requestCode;
        permissionItemId = itemId;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                                Radio165820.this.startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                permissionItemId = -1;
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                permissionItemId = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemId = -1;
                    }
                }
        );
    }

    private void requestRingtonePermission(final int requestCode, int itemId) {
        // Stores the pending pair, then takes one of three paths. If storage permission is already
        // granted, setRingtone runs now and the pair is cleared. If a rationale is needed, a
        // confirm dialog comes before the request. Otherwise the permission is requested at once,
        // and the result comes back in onRequestPermissionsResult, which reads permissionItemId.
        permissionRequestCode = requestCode;
        permissionItemId = itemId;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                                Radio165820.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode
                                        );
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        permissionRequestCode = -1;
                                        permissionItemId = -1;
                                        break;
                                    }
                                    default: {
                                        permissionRequestCode = -1;
                                        permissionItemId = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionItemId = -1;
                            }
                        }
                );

            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }
        } else {
            // The granted path maps codes 1 to 3 to ringtone types the same way
            // onRequestPermissionsResult does; any other code sets nothing but still clears the
            // pending pair.
            switch (requestCode) {
                case 1: {
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            permissionRequestCode = -1;
            permissionItemId = -1;
        }
    }

    private void showConfirmDialog(
            String question,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the `which` argument;
        // dismissing without a button goes to cancelListener instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(question)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and a phone radio for the ringtone type. Each failure shows its own toast. Passing
     * them all sends the item, folder and type to SetRingtoneService.
     */
    private void setRingtone(int itemId, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item_ = null;
                if (playlist.isValidIndex(itemId)) {
                    item_ = playlist.getItem(itemId);
                }
                if (item_ != null) {
                    if (item_.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item_);
                        setRingtoneIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException. setRingtone is called only with those constants.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        return getString(id);
    }

    /**
     * Reuses one Toast, so quick mode changes replace the visible text instead of queueing several
     * toasts. Null or empty text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }


    /*
     * Playlist
     * ================================================================================================
     */

    private void savePlaylist() {
        // The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent
        // starts, and the intent itself carries only the file name.
        Intent intent = new Intent(
                "com.zalrabex.music90s.radio.Radio165820.PlaylistManager.action.SAVE",
                null,
                this,
                Radio165820_PlaylistManager.class
        );
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio165820_playlist.json");
        Radio165820_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The receiver handles the PLAYLIST_NOT_LOADED broadcast by starting an expansion instead.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent(
                "com.zalrabex.music90s.radio.Radio165820.PlaylistManager.action.LOAD",
                null,
                this,
                Radio165820_PlaylistManager.class
        );
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio165820_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The expander set as the manager's current playlist carries path, shuffle mode, repeat OFF
     * and owner, with no tracks added here. The four resource array ids tell the service what to
     * build, and SAVE_AFTER_EXPANDING asks it to write the same file. The refresh action view
     * stays expanded until PLAYLIST_EXPANDED or an ERROR_EXPANDING status collapses it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.zalrabex.music90s.radio.Radio165820.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Radio165820_PlaylistManager.class
        );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio165820/radio_playlist_406541_432666_165820";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio165820_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio165820_track_files);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio165820_track_titles);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio165820_track_descriptions);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio165820_track_types);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio165820_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenuItem();
    }

    /**
     * Marks the index as current, then acts only if the adapter has an item there and
     * `audioService` is set. It installs this playlist in the service, turns autoplay off and
     * sends PLAY with TRACK_INDEX. With no service the new current index is all that changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item_ = null;
        if (adapter != null) {
            item_ = (AudioItem) adapter.getItem(index);
        }
        if (item_ != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the view reference makes updateNowPlaying rewrite the title, because it
                // writes the title only while trackTitleView is null.
                trackTitleView = null;
                // If the connection was lost (serviceBound false while audioService is still set),
                // the same intent binds again and onServiceConnected refreshes; otherwise
                // now-playing is refreshed right away.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
     * position and serves a pending auto-play. An explicit index comes before autoPlayPending,
     * which plays track 0. Either plays only when the service is stopped, or paused on another
     * playlist. Example: service paused on the same playlist with autoPlayIndex 2 plays nothing
     * and resets the index to -1.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this,
                    playlist, R.layout.audio_list_row_radio165820
            );
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null
                && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when none is (an empty list, or one row
            // taller than the view). The playlist's player state name and current index are saved
            // with it, and commit writes synchronously before onPause returns.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Falls back to row 0 when no position has been saved yet.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file holds the shuffle and repeat choices, separate from the
        // per-activity preferences that getPreferences uses for the list position.
        return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", MODE_PRIVATE);
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds a playlist that isSameAs this one, whether or not
        // anything is actually playing.
        return (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Order of preference: this screen's playlist, then the service's shuffle mode, then
        // SEQUENTIAL when neither exists.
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

    private String buildListeningText(AudioItem item) {
        // Builds the title plus, in parentheses, whichever of album, artist and year are present,
        // joined by ", ", then the URI for remote items. With no title, only the URI is used.
        // Example: title "T", artist "A", year "1995", no album gives "T (A, 1995)". The result
        // always goes through listening_to, even for a null item.
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                shareText = title;
                if (hasAlbum || hasArtist || hasYear) {
                    shareText = title + " (";
                    if (hasAlbum) {
                        shareText = shareText + album;
                        if (hasArtist) {
                            shareText = shareText + ", " + artist;
                        }
                        if (hasYear) {
                            shareText = shareText + ", " + year;
                        }
                    } else if (hasArtist) {
                        shareText = shareText + artist;
                        if (hasYear) {
                            shareText = shareText + ", " + year;
                        }
                    } else if (hasYear) {
                        shareText = shareText + year;
                    }
                    shareText = shareText + ")";
                }
                if (item.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.uri;
                }
            } else {
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    shareText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    private void showRefreshMenuItem() {
        // With a menu, the refresh item's action view is expanded now and the pending flag
        // cleared. Without one, progressPending is set, which onSaveInstanceState also keeps
        // across rotation.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshMenuItem() {
        // Collapses the action view if the item exists, and always clears progressPending so a
        // later onCreateOptionsMenu does not expand it again.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private void updateNowPlaying() {
        // Acts only while the service holds this playlist. When active, the title is written only
        // if the view reference is null, and a position of -1 shows "0:00". While playing, a
        // one-second tick chain starts, and removeCallbacks first keeps repeated calls from
        // running two chains. Buttons follow isPlaying.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int offset = audioService.getPosition();
                String timeCurrent = (offset != -1 ? TimeFormatter.format(offset) : "0:00");
                setTimeText(timeCurrent);
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    // Hands the loaded playlist to the audio service, keeping the track that is currently playing.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service playlist, the new one is installed directly. Otherwise, when the
        // service's playlist does not match `playlist` but isSameAs the new one, the current index
        // carries over: the service's own index if it still points at the playing item, else the
        // playing item found in the new list by item, then by URI. A different playlist makes the
        // method return without installing.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // Example: the service's index 4 no longer holds the playing item, which is
                    // found at 6 in the new list, so 6 becomes current. If it is not found, the
                    // index is -1, fails isValidIndex, and the new playlist keeps its own index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }


    /*
     * Listeners
     * ================================================================================================
     */

    @Override
    public void onClick(View v) {
        // Play installs this playlist in the service and sends PLAY for its current index, or 0
        // with no playlist. Prev and next go to the service only while it holds this playlist;
        // otherwise they move the local index and redraw. Shuffle toggles, and repeat cycles OFF,
        // ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
        if (v == null) {
            return;
        }
        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                if (playlist != null) {
                    intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", playlist.getCurrentIndex());
                } else {
                    intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", 0);
                }
                intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()
                );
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
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = Playlist.repeatModeOf(playlist);
            switch (mode) {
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
     * Applies the mode to the local playlist and to the service's playlist, which can be separate
     * objects, then saves it as "PLAYLIST_MODE". Callers from the options menu pass null, so no
     * toast appears.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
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
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service takes the mode through its own setter rather than by writing its playlist's
     * field; the choice is saved as "REPEAT_MODE" in the same preferences as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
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


    /*
     * Classes
     * ================================================================================================
     */

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String event = intent.getAction();
            if ("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(event)) {
            } else if ("com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(event)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Loaded and expanded share one sequence: capture the modes from the outgoing
            // playlist, take the manager's current playlist, reapply the modes, sync the service
            // and refresh the list. Loaded also saves again, updates now-playing and blinks the
            // time if paused. Expanded collapses the refresh item even when no playlist came back,
            // and not loaded falls back to an expansion.
            final String event = intent.getAction();
            if ("com.zalrabex.music90s.radio.Radio165820.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(event)) {
                // Must be computed before `playlist` is replaced, because it compares against the
                // outgoing playlist. It is false with no service, and true when the service has no
                // playlist or holds one that isSameAs the outgoing playlist; in those cases the
                // service then gets the new playlist.
                boolean wasPlaying = (audioService == null ? false
                        : audioService.getPlaylist() == null ? true
                        : audioService.getPlaylist().isSameAs(playlist));
                // Repeat is kept from the current playlist on every load; shuffle comes from
                // getPlaylistMode().
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                // Both modes are captured before the swap; read afterwards, they would come from
                // the newly loaded playlist instead of the user's current choice.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlist_ = Radio165820_PlaylistManager.getCurrentPlaylist();
                if (playlist_ != null) {
                    playlist = playlist_;

                    // Remember the user's shuffle and repeat mode preferences
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();

                    // If playback is paused, blink the time
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.zalrabex.music90s.radio.Radio165820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(event)) {
                expandPlaylist();
            } else if ("com.zalrabex.music90s.radio.Radio165820.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(event)) {
                boolean wasPlaying = (audioService == null ? false
                        : audioService.getPlaylist() == null ? true
                        : audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlist_ = Radio165820_PlaylistManager.getCurrentPlaylist();
                if (playlist_ != null) {
                    playlist = playlist_;

                    // Remember the user's shuffle and repeat mode preferences
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshMenuItem();
            } else if ("com.zalrabex.music90s.radio.Radio165820.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(event)) {
                // Nothing to do when the playlist was saved.
            } else if ("com.zalrabex.music90s.radio.Radio165820.PlaylistManager.broadcast.ERROR".equals(event)) {
                // The status extra must be a PlaylistStatus constant name, since valueOf throws on
                // any other string. Only ERROR_EXPANDING changes the screen, by collapsing the
                // refresh item.
                String status = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshMenuItem();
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

    /**
     * Every broadcast is dropped while the service holds another playlist. STATE_CHANGED maps each
     * playback state to buttons, time, blinking and title, then redraws the list so the row states
     * follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String event = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(event)) {
                String state = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
                // valueOf needs the exact name of a PlaybackState constant; a null or unknown
                // string throws.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is cleared, unless it already shows the "no track"
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        // Preparing and Playing stop the blinker and force the time visible,
                        // because a pause may have left it INVISIBLE in mid-blink.
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        updateNowPlaying();
                        updateControls(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Pause leaves the title and time in place and starts the time blinking.
                    case Paused: {
                        updateControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(event)) {
                // The time text is always updated. The seek bar moves only once it has been looked
                // up, which the Stopped case does.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(event)) {
                String nowPlaying = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "no track". Non-empty text while stopped becomes empty,
                // unless the title already shows "no track", which matches what the Stopped case
                // does.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(event)) {

            } else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(event)) {
                // An error message from the service replaces the title line.
                String error = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * All playlist and service access goes through this field, which has to be set before
         * execute is called.
         */
        Radio165820 activity;

        @Override
        protected final Boolean doInBackground(Void... voids) {
            // Runs off the main thread and walks every playlist item, stopping early once
            // cancelled. Cached marks are checked against the files; QUEUED downloadable non-live
            // items start downloading when downloads are allowed; PLAYING or STREAMING items that
            // are not current become STOPPED; the current item gets STREAMING, PLAYING or PAUSED
            // from the service. Returns whether any mark changed.
            boolean needUpdate = false;
            if (activity.playlist != null
                    && activity.audioCacheService != null) {
                boolean hasNetworkGeneral = NetworkState.isConnected();
                boolean hasNetworkDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, each row is compared with
                    // AudioItem.empty(), so no row counts as the current item.
                    AudioItem currentItem = (currentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty());
                    AudioItem item_;
                    String url;
                    boolean isCurrentItem;
                    int size = activity.playlist.size();
                    for (int playlistIndex = 0; playlistIndex < size && !isCancelled(); ++playlistIndex) {
                        item_ = activity.playlist.getItem(playlistIndex);
                        if (item_ != null) {
                            url = item_.uri;
                            isCurrentItem = item_.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                // Make sure the cache matches the files that really exist.
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // If it's marked as cached but isn't really, unmark it.
                                    boolean reallyCached = (hasNetworkGeneral
                                            && activity.cachedFileExists(cacheItem.fileName));
                                    if (!reallyCached) {
                                        activity.audioCacheService.setItemFlag(url, false); // Not cached.
                                        needUpdate = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                        // Same story, check if it really is or not
                                        boolean reallyCached = (hasNetworkGeneral
                                                && activity.cachedFileExists(cacheItem.fileName));
                                        if (reallyCached) {
                                            activity.audioCacheService.setItemFlag(url, true); // Cached.
                                        } else {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        needUpdate = true;
                                    }
                                }

                                // Kick off queued downloads, or mark stopped playback
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (hasNetworkDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item_.isDownloadable()) {
                                        if (!item_.type.isLiveStream()) {
                                            activity.audioCacheService.downloadFile(item_.uri);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!currentPlaylist || !isCurrentItem) {
                                        // Playback has stopped or been canceled.
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        needUpdate = true;
                                    }
                                }
                            }

                            // Get status for current item in playlist, including playback in progress
                            if (currentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        needUpdate = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        needUpdate = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {

                    // No audio service: only check the cached files.
                    AudioItem item_;
                    String url;
                    int size = activity.playlist.size();
                    for (int playlistIndex = 0; playlistIndex < size && !isCancelled(); ++playlistIndex) {
                        item_ = activity.playlist.getItem(playlistIndex);
                        if (item_ != null) {
                            url = item_.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                // Make sure the cache matches the files that really exist.
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // If it's marked as cached but isn't really, unmark it.
                                    boolean reallyCached = (hasNetworkGeneral
                                            && activity.cachedFileExists(cacheItem.fileName));
                                    if (!reallyCached) {
                                        activity.audioCacheService.setItemFlag(url, false); // Not cached.
                                        needUpdate = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                        // Same story, check if it really is or not
                                        boolean reallyCached = (hasNetworkGeneral
                                                && activity.cachedFileExists(cacheItem.fileName));
                                        if (reallyCached) {
                                            activity.audioCacheService.setItemFlag(url, true); // Cached.
                                        } else {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        needUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return needUpdate;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Runs on the main thread; the list is redrawn only when the task was not cancelled
            // and at least one mark changed.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /*
     * Members
     * ================================================================================================
     */

    private static boolean firstRun = true;
    /**
     * Static, so a single helper is shared by every instance; isParentReachable uses it.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    private String statusText;

    // Services
    private AudioService audioService;
    /**
     * Set and cleared by cacheConnection; the cache actions check audioCacheService itself rather
     * than this flag.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private PendingLoader cacheListener;

    // Message receivers
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    // Tasks
    private CacheSyncTask cacheTask;

    // Track info
    private View trackInfoView;
    /**
     * The trackInfo fields are filled by showTrackInfo and showTrackMetadata, read by
     * onPrepareDialog and saved in the instance state, so dialog 2 can be rebuilt after rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track-info load is pending; saved as "GettingTrackInfo" and read in
     * onCreate to pick the playlist load age.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Read by isNewHtml to skip a stream fetch for that URI; volatile makes a write from one
     * thread visible to reads on others.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    // Misc
    int stationId = -1;
    /**
     * -1 in both fields means no ringtone request is pending. The request methods set them, and
     * denials, cancels and completed results reset them.
     */
    private int permissionRequestCode = -1;
    private int permissionItemId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int themeColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * serviceBindRequested is set when bindService is called and serviceBound once the connection
     * arrives. onStart checks both, so a bind still in progress is not repeated.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it touch the views on
     * the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    // Streamlined mode
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * -1 means no auto-play request; refreshList and onServiceConnected consume any other value
     * once and reset it.
     */
    private int autoPlayIndex = -1;
    private Playlist playlist;

    // Configuration change
    private boolean configRetained;

    // List/Grid and adapter
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Menu
    private MenuItem refreshMenuItem;
    /**
     * Set when progress was requested before the menu existed; onCreateOptionsMenu replays it and
     * onSaveInstanceState keeps it.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
     */
    private boolean needRefreshAction;

    // Controls
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;


    /*
     * Service connections
     * ================================================================================================
     */

    private ServiceConnection audioConnection = new ServiceConnection() {

        // The binder is a ServiceBinder whose reference yields the service. When the service
        // already holds a non-empty playlist that isSameAs this one, that object is adopted so the
        // list and the service share it; a missing or empty service playlist gets this one. A
        // pending index beats autoPlayPending, and either plays here without checking the player
        // state.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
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
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; `audioService` stays set, which is how playTrack
            // knows to bind again.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Points the cache service at "audio_cache.dat" and preloads this screen's
            // "Radio165820_cache.dat".
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio165820_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Drops the cache listener along with the bound flag.
            cacheBound = false;
            cacheListener = null;
        }
    };


    /*
     * Runnables
     * ================================================================================================
     */

    // Toggles the time display while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {

        @Override
        public final void run() {
            // Each run flips the time view between VISIBLE and INVISIBLE. INVISIBLE keeps its
            // layout space, so the controls do not shift while blinking; the stop paths set
            // VISIBLE again.
            if (timeCurrentView != null) {
                if (timeBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            // Each tick reads the position and updates the seek bar (if looked up) and the time,
            // with -1 shown as "0:00". It reposts itself after one second only while playing, so
            // the chain ends on pause or stop.
            if (Radio165820.this.audioService != null) {
                if (Radio165820.this.seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        Radio165820.this.seekBar.setProgress(position);
                        Radio165820.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio165820.this.seekBar.setProgress(position);
                        Radio165820.this.setTimeText("0:00");
                    }
                    if (Radio165820.this.audioService.isPlaying()) {
                        Radio165820.this.seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        Radio165820.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio165820.this.setTimeText("0:00");
                    }
                    if (Radio165820.this.audioService.isPlaying()) {
                        Radio165820.this.timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };


    /*
     * Helpers
     * ================================================================================================
     */

    private void showTrackInfo(final AudioItem item_, final TrackInfo2 info) {
        // Clears the pending task and item at once, then on the handler removes dialog 3, fills
        // the fields and shows dialog 2. With info present, the title becomes the item title, a
        // blank line and the song title, e.g. "Radio X", empty line, "Tune". The stats text lists
        // online status, listeners, peak, maximum and bitrate. Artist, album and year are cleared.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (info != null && info != TrackInfo2.empty()) {
                        final String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item_.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item_.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        sb.append(getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline))
                                .append(newline)
                                .append(getString(R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners))
                                .append(newline)
                                .append(getString(R.string.metadata_peak_listeners,
                                        info.peakListeners))
                                .append(newline)
                                .append(getString(R.string.metadata_max_listeners,
                                        info.maxListeners))
                                .append(newline)
                                .append(getString(R.string.metadata_bitrate,
                                        info.bitrate));
                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item_.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item_.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Calls isNewHtml for the item's URI after showing dialog 2.
                    isNewHtml(item_.uri);
                }
            });
        }
    }

    /**
     * Package-level static entry points that callbacks in this package use to reach a given
     * instance's private track-info state and methods.
     */
    static void showLiveTrackInfo(Radio165820 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio165820 radio) {
        radio.pendingTask = null;
    }

    static void clearPendingTrackInfoItem(Radio165820 radio) {
        radio.pendingItem = null;
    }

    static void resetTrackInfoScroll(Radio165820 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Same flow as showTrackInfo but for file tags: artist, album and year come from the metadata,
     * or are empty when it is null, and there is no stream-stats section.
     */
    private void showTrackMetadata(final AudioItem item_, final TrackInfo metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    trackInfoTitle = item_.title;
                    if (metadata != null) {
                        trackInfoArtist = metadata.artist;
                        trackInfoAlbum = metadata.album;
                        trackInfoYear = metadata.year;
                    } else {
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                    }
                    trackInfoShoutcast = "";
                    trackInfoDescription = item_.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }
}
