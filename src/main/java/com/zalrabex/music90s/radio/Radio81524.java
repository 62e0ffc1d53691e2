/*
 * Runs a radio playlist screen: it builds or requests a playlist, shows it in a RecyclerView, and
 * controls playback by sending action intents to a bound AudioService. Receivers registered in
 * onStart and removed in onStop carry playback state, position and now-playing text back into the
 * play, pause, time and title views. Loading, expanding and saving the playlist go through
 * Radio81524_PlaylistManager by start-service intents; the finished playlist is read from that
 * manager's static holder when its broadcast arrives, then stored in the playlist field and handed
 * to the service. Track context menus lead to ringtone setting (write-settings permission first,
 * then storage), sharing, cache downloads and a track-info dialog filled by background tasks.
 * Shuffle and repeat modes are written both to this screen's playlist and to the service's, and
 * saved to shared preferences.
 */
package com.zalrabex.music90s.radio;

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
 * Serves as the click listener for the transport buttons and as both listener interfaces of
 * PlaylistAdapter; updateList passes this object three times when it creates the adapter, so row
 * taps and row context menus come back to onTrackClick and onCreateTrackContextMenu.
 */
public class Radio81524 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    @Override
    public void onTrackClick(int position) {
        // A negative position means the adapter has no row for the tap, so nothing is selected or
        // played.
        if (position < 0) return;

        // playTrack moves the playlist's current index, hands the playlist to the service and
        // sends the play action; without a bound service only the index changes.
        playTrack(position);

        String eventName = eventName();
        String analyticsActivityTitle = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The menu is built only for an index inside the playlist. Each item's id is the list
        // position and its group id picks the action, and onContextItemSelected reads both back.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);       // group id 6: Track Info
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs hasPhone, which treats a missing TelephonyManager as a
            // phone and hides the entry on devices reporting PHONE_TYPE_NONE.
            if (showRingtoneMenu && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);         // group id 1: ringtone
            }

            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);           // group id 2: notification sound
            }

            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);      // group id 3: alarm sound
            }

            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);            // group id 4: share
            }
        }
    }

    /**
     * Builds the share sentence for one item. Example: title "Song", artist "A", no album, year
     * "1995" gives "Song (A, 1995)"; a remote item then gets a space and its uri appended. With an
     * empty title only the uri is used, and a null item leaves the inner text empty.
     */
    private String buildListeningText(AudioItem item) {
        String listeningText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album or year is
                // non-empty, and the parts are joined with ", " in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                listeningText = title;
                // The uri is appended only for remote items, so local files are shared by title
                // alone.
                if (item.isRemote()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += item.uri;
                }
            } else {
                // no title, just use the url if it exists
                if (item.uri != null && item.uri.length() > 0) {
                    listeningText = item.uri;
                }
            }
        }

        // The text is always wrapped in the listening_to format string, including when the inner
        // text is empty.
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Registered in onStart for the ringtone-set and error actions of SetRingtoneService, which
     * setRingtoneOrSound starts; each action is matched by exact string comparison.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // ringtone was set successfully
            } else
            if ("com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action)) {
                // error occurred setting ringtone
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies AudioService broadcasts to this screen's controls. Registered through
     * LocalBroadcastManager in onStart for the five actions tested below and unregistered in
     * onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless this screen's playlist is the one the service
            // holds, so playback of another playlist never changes these controls.
            if (!isPlaylistActive()) return;

            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                int playerType = intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf
                // throws for any other string and for null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
                switch (state) {
                    // Preparing shows the pause button, stops the paused-state blink and forces
                    // the time view visible, since the blink may have left it hidden, then resets
                    // the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused starts the blinker, whose runnable flips the time view between
                    // visible and invisible on each run.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // onStop clears seekBar, so it is looked up again here before the reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared unless it already shows the no-track text, so that
                        // message stays on screen after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // The adapter is refreshed after every state change so rows redraw their play
                // state; recyclerView is set in onCreate and assumed non-null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else
            if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else
            if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track message. A real text is blanked
                // when the service is stopped and the title does not already show no-track,
                // matching the Stopped case above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else
                if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else
            if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do here
            } else
            if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
                // A null error message leaves the current title unchanged.
                String error = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and with what the service
     * is playing, returning a Boolean telling whether anything changed. The activity field must be
     * assigned before execute, as every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio81524 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // usingWifi gates every file check below: when isConnected is false each
                // fileExists is false, so pinned items lose their cached flag and DOWNLOADED items
                // are reset to NONE.
                boolean usingWifi = NetworkState.isConnected();
                boolean usingOnline = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playlistIsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When this playlist is not the service's, the items are compared against an
                    // empty item, so fileIsCurrent is computed without any service track.
                    AudioItem current = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    String url;
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so cancelling from onStop ends the
                    // scan at the next item.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            boolean fileIsCurrent = item.isSameAs(current);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // check whether the cached file has disappeared
                                if (cacheItem.cached) {
                                    // A pinned entry whose file is gone is unflagged and counted
                                    // as a change.
                                    boolean fileExists = usingWifi && cache_fileExists(cacheItem);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = usingWifi && cache_fileExists(cacheItem);
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start a download only when downloads are allowed
                                // and the item is downloadable and not a live stream.
                                if (usingOnline && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else
                                if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // items marked as playing that are not the current track are stopped
                                    boolean itemInactive = !playlistIsCurrent || !fileIsCurrent;
                                    // An entry marked PLAYING or STREAMING that is not the
                                    // service's current track is set to STOPPED.
                                    if (itemInactive) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other state its entry is left as it
                            // was.
                            if (playlistIsCurrent && fileIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setItemStatus(url, state);
                                    changed = true;
                                } else
                                if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // no audio service: update any items that were pinned or marked as downloaded
                    // whose files no longer exist
                    changed = false;

                    // Without a service only the file checks run; play states are not touched.
                    AudioItem item;
                    String url;
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                boolean itemChanged = false;
                                if (cacheItem.cached) {
                                    // is this item still pinned?
                                    boolean isPinned = usingWifi && cache_fileExists(cacheItem);
                                    if (!isPinned) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        itemChanged = true;
                                    }
                                } else
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = usingWifi && cache_fileExists(cacheItem);
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    itemChanged = true;
                                }

                                if (itemChanged) {
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else
            if (activity.playlist != null) {
            }

            return changed;
        }

        /**
         * Returns false for a missing cache service or an empty file name, otherwise whether the
         * path from getFilePath exists on disk.
         */
        private boolean cache_fileExists(CacheItem cacheItem) {
            boolean exists = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                    (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
            return exists;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground, unboxed here; a cancelled task or an
            // unchanged result leaves the list alone.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles Radio81524_PlaylistManager broadcasts. A NOT_LOADED broadcast makes this screen
     * request an expansion, and EXPANDED or an ERROR_EXPANDING status ends the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // playlistWasActive is computed before the playlist field is replaced, so it describes
            // the old playlist; it is true when the service has no playlist or holds this one.
            if ("com.zalrabex.music90s.radio.Radio81524.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlist loaded
                boolean playlistWasActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The current repeat mode is kept on every load; shuffle comes from getShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The new playlist is read from the manager's static holder, not from the intent;
                // null leaves the screen unchanged.
                Playlist loadedPlaylist = Radio81524_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs while the field already points at the new playlist;
                    // it can leave the service's playlist in place, so the wasActive branch below
                    // hands it over again when this screen owned playback.
                    syncServicePlaylist(playlist);

                    updateList();
                    // The freshly loaded playlist is written straight back through the manager's
                    // SAVE action.
                    savePlaylistState();
                    if (playlistWasActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    // When the service is paused on this playlist, the blink is restarted so the
                    // paused time keeps flashing after the reload.
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else
            if ("com.zalrabex.music90s.radio.Radio81524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // playlist not loaded: expand it
                expandPlaylist();
            } else
            if ("com.zalrabex.music90s.radio.Radio81524.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // playlist was expanded
                boolean playlistWasActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Same hand-over as the loaded case, without saving or updating the now-playing
                // text; stopRefreshing runs even when no playlist arrived.
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Radio81524_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateList();
                    if (playlistWasActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshing();
            } else
            if ("com.zalrabex.music90s.radio.Radio81524.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // playlist saved: nothing to do here
            } else
            if ("com.zalrabex.music90s.radio.Radio81524.PlaylistManager.broadcast.ERROR".equals(action)) {
                // some type of error
                String errorString = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                if (errorString != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes anything, by ending the refresh indicator.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                    }
                }
            }
        }
    }

    // hands the given playlist to the audio service, keeping the current track index where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a playlist. When the service has no playlist, the
        // new one is handed over as is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both callers assign the field before calling, so playlist and newPlaylist are
                // the same object here.
                if (!servicePlaylist.matches(playlist)) {
                    // A different playlist in the service returns early, so the service keeps
                    // playing its own list.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // the same playlist has been loaded again: check whether the current track
                    // index is still valid or needs to change
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The index is searched again when it is -1 or no longer points at the
                    // service's current item. Example: the service played track X at index 4 and
                    // the reloaded list holds X at index 6; indexOf gives 6, and with no match the
                    // uri is tried.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = newPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                // not found; try the url
                                currentIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index still -1 after both searches fails isValidIndex, so the new
                    // playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The service's playback state is copied into the playlist, and saveListPosition
                // later stores it as playerState.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private static boolean defaultEnabled = true;

    /**
     * Shared helper behind isParentReachable.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Set true when a non-configuration instance is retained and reset in onPause.
     */
    private boolean retainingConfig;

    /**
     * Saved and restored under PlaylistIsExpandable; onStop and onRestart save or reload the
     * playlist only when it is true.
     */
    private boolean playlistExpandable;
    /**
     * When false, onCreateOptionsMenu removes the refresh item; saved and restored with the
     * instance state.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;      // start progress animation when refresh menu item is created
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    /**
     * Track to start once the service and list are ready; -1 means none. It is read from the
     * AutoPlayTrack extra on a fresh start and reset to -1 once used by updateList or the service
     * connection.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * When true, the first track (index 0) is started once the service is available; onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;

    private SeekBar seekBar;

    private boolean audioCacheBound;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showRingtoneMenu = false;
    /**
     * Both flags keep onStart from binding twice while a bind is pending; onStop clears them after
     * unbinding.
     */
    private boolean audioServiceBinding = false;
    private boolean audioServiceBound = false;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    int stationId = -1;

    private int toolbarSwatchColor;
    /**
     * Mirrors the text last put in the title view, including while that view is not found; it is
     * saved as StatusText and compared with the no-track message.
     */
    private String statusText;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private PendingLoader cacheClient;
    private PlayerType streamMode = PlayerType.STREAM;
    private Toast toast = null;

    private MenuItem refreshMenuItem;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Holds the visibility the next blink applies; the blinker runnable flips it after each use.
     */
    private boolean timeBlinkOn = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask metadataTask;
    private int toolbarTextColor = -536870913;
    private int toolbarAccentColor = -536870913;
    private int lastRotation = -1;

    /**
     * Each run toggles the time view: with timeBlinkOn false the view is hidden and the flag set
     * true, so the next run shows it again.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });


    /**
     * Produces the fixed string "radio_event" by lower-casing "Radio".
     */
    private static String eventName() {
        String name = "Radio";
        return name.toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Share is pinned as an always-shown action with a share icon, or removed when showShareAction
     * is false. Refresh is kept only when needRefreshAction is set, and a refresh requested before
     * the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // startRefreshing and stopRefreshing act on this item; while it is null they only
            // record the request in startProgressWhenReady.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }


        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Shuffle items leave consumed false, so they also reach the superclass; repeat items count as
     * consumed only when a playlist exists. The result is consumed or the superclass's answer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            // The list position is saved first so restoreListPosition inside updateList scrolls
            // back to it after the expanded playlist arrives.
            case R.id.refresh: {
                    saveListPosition();
                    expandPlaylist();

                    String eventName = eventName();
                    String analyticsActivityTitle = getActivityTitleForAnalytics();
                }
                consumed = true;
                break;

            // Share text comes, in order of preference, from the service's now-playing text
            // (unless it is the no-track message) plus a remote uri, then from the playlist's
            // current item, then from the station name.
            case R.id.share:
                String textToShare = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        textToShare = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (textToShare.length() > 0) {
                            textToShare += " ";
                        }
                        textToShare += currentItem.uri;
                    }
                } else
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // get the title and/or url for the current item
                    textToShare = buildListeningText(playlist.getCurrentItem());
                }

                // An empty result falls back to the station name at stationId.
                if (textToShare.length() == 0) {
                    textToShare = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(shareIntent);
                consumed = true;
                break;

            // Stopping goes through an intent addressed to the service's class with its stop
            // action, not a direct call.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Play hands this playlist to the service before sending the play action, so the service plays
     * from this screen's list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist 0 is sent; otherwise the current index is sent, which can be -1
                // when no track is selected.
                int position = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
                intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                startService(intent);

                String eventName = eventName();
                String analyticsActivityTitle = getActivityTitleForAnalytics();
            }
        } else
        if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else
        if (id == R.id.prev) {
            // When the service holds this playlist it moves to the previous track; otherwise only
            // the playlist's current index moves and the list redraws, and nothing plays.
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
        } else
        if (id == R.id.next) {
            if (isPlaylistActive()) {
                // Same split as previous: the service advances when it holds this playlist, else
                // the index moves with a MANUAL reason and only the list redraws.
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
        } else
        if (id == R.id.indicator_shuffle) {
            // Toggles shuffle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
            String toastText;
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                newMode = Playlist.ShuffleMode.SHUFFLE;
                toastText = getString(R.string.audio_shuffle_is_on);
            } else {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                toastText = getString(R.string.audio_shuffle_is_off);
            }

            setShuffleMode(newMode, toastText);
        } else
        if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
            // toast; the current mode is read with repeatModeOf, which takes the playlist field
            // even when it is null.
            Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
            String toastText;
            Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
            switch (repeatMode) {
                case OFF:
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    toastText = getString(R.string.repeating_current_song);
                    setRepeatMode(newMode, toastText);
                    break;
                case ALL_TRACKS:
                    newMode = Playlist.RepeatMode.OFF;
                    toastText = getString(R.string.repeat_is_off);
                    setRepeatMode(newMode, toastText);
                    break;
                case ONE_TRACK:
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    toastText = getString(R.string.repeating_all_songs);
                    setRepeatMode(newMode, toastText);
                    break;
            }
        }
    }

    /**
     * The group id selects the action and the item id is the list position. Groups 1 to 4 and 6
     * come from onCreateTrackContextMenu; groups 11 to 19 are also handled here, and unknown
     * groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are list positions set in onCreateTrackContextMenu; -1 is passed to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        AudioItem audioItem;
        switch (item.getGroupId()) {
            // Track info stores the item and opens dialog 3, whose onPrepareDialog starts the task
            // that fetches details.
            case 6:
                // track info
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                // set ringtone
                if (showRingtoneMenu) {
                    // Ringtone flow: without write-settings permission the system settings screen
                    // is opened first (result code 50, handled in onActivityResult); then the
                    // storage permission is requested with the type as request code, and finally
                    // setRingtoneOrSound runs.
                    if (canWriteSettings()) {
                        requestStorageThenSet(1, position);
                    } else {
                        requestWriteSettingsThenSet(1, position);
                    }
                }
                break;

            case 2:
                // set notification sound
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(2, position);
                    } else {
                        requestWriteSettingsThenSet(2, position);
                    }
                }
                break;

            case 3:
                // set alarm sound
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(3, position);
                    } else {
                        requestWriteSettingsThenSet(3, position);
                    }
                }
                break;

            case 4:
                // share
                if (showShareMenu) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = buildListeningText(audioItem);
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

            // Builds a PendingIntent to the AudioService PLAY action carrying the track index,
            // player type, playlist id, manager action prefix, title and a nested PendingIntent
            // that loads the playlist file, and passes it with the download so playback can start
            // when the file is ready.
            case 11:
                // download to cache, then play
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep these PendingIntents from
                        // matching and replacing ones made for earlier tracks.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio81524_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio81524_PlaylistManager.createLoadIntent(this, "Radio81524_playlist.json");
                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly; otherwise the same uri and
                            // auto-play intent go through a DOWNLOAD service intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                                intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // download
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // cancel download
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
                // play audio
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                // play audio
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when this playlist is the service's and the position is its
            // current track; auto-play is switched off first.
            case 16:
                // pause audio
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Same guard as pause: only the current track of the service's playlist can be stopped
            // from its menu.
            case 17:
                // stop audio
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18:
                // delete download
                if (audioService != null && playlist != null) {
                    // When the row is the service's current track, playback stops before the
                    // cached size is set to 0; for any other row the size is reset only with a
                    // bound cache service.
                    boolean item_selectable = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    boolean changed = false;
                    if (item_selectable) {
                        changed = true;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        }

                    } else {
                        if (audioCacheService != null) {
                            changed = true;
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        }
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file through the bound service, or through a DELETE intent when
            // the service is not bound.
            case 19:
                // delete
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, including when its guards let nothing happen.
        return true;
    }

    /**
     * statusText is updated even when the view is missing; the view is looked up lazily because
     * onStop and playTrack clear the cached reference.
     */
    private void setTrackTitle(String nowPlaying) {
        statusText = nowPlaying;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(nowPlaying);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. If the permission
        // was granted the storage step continues with the saved type and position; otherwise the
        // pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStorageThenSet(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone types passed by requestStorageThenSet and map to
     * RingtoneManager's ringtone, notification and alarm types; an empty grant array means the
     * request was cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending type and track are cleared after any result, granted or not, including codes
        // handed to the superclass.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int color) {
        // A swatch of -1 leaves the controls' background as it is; text colors are updated either
        // way.
        if (swatch != -1) {
            toolbarSwatchColor = swatch;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        updateToolbarColors(color);
    }

    /**
     * Order matters: controls are inflated before the buttons are looked up, the list exists
     * before any playlist is shown, saved state is restored before deciding whether to load, and
     * the playlist is then either requested from the manager or built directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio81524_activity_title);

        ViewStub audioControls = (ViewStub) findViewById(R.id.music_controls);
        if (audioControls != null) {
            audioControls.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep the id from their own layout.
            audioControls.setInflatedId(View.NO_ID);
            View inflated = audioControls.inflate();
            if (inflated == null) {
                audioControls.setVisibility(View.GONE);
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

        // The layout must contain R.id.recycler; this and several later methods use recyclerView
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        String playlistName = "Radio81524/radio_playlist_406541_432666_81524";

        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        boolean needRefreshTrackInfo;
        // Keys mirror onSaveInstanceState; a track-info dialog that was showing, or an item whose
        // info was still loading, marks the dialog for refresh.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needRefreshTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                needRefreshTrackInfo = true;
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
            needRefreshTrackInfo = false;
        }

        // deal with the auto-play track index
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreating the activity does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is sent; the refresh
        // action is decided and the spinner shown if an expansion is running.
        if (!Radio81524_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio81524_track_types, R.array.Radio81524_track_files);
            if (playlistExpandable) {
                // expand the playlist
                needRefreshAction = true;

                // With the track-info dialog showing or pending, maxAgeMillis is 0; otherwise it
                // is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                boolean squelchSave = showingTrackInfo || needRefreshTrackInfo;
                long maxAgeMillis = squelchSave ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylistIfStale(maxAgeMillis);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays with
                // repeat off and the current shuffle mode, then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = playlistName;
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio81524_track_files, R.array.Radio81524_track_titles, R.array.Radio81524_track_descriptions, R.array.Radio81524_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();

                updateList();
            }
        } else {
            if (savedInstanceState == null) {
                // playlist is loading: check resources
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio81524_track_types, R.array.Radio81524_track_files);
                // needRefreshAction follows whether the resources can be expanded, so the menu
                // shows refresh only for expandable lists.
                needRefreshAction = playlistExpandable;
            }
            if (Radio81524_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // The display rotation at creation is kept in lastRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes updateToolbarColors take the text color from the toolbar theme.
        updateToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track details and dialog 3 is the progress shown while they load; cancelling
     * the progress cancels the running task and removes the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling only tears down when a task is running; the dialog stays
                        // registered otherwise.
                        if (getStreamInfoTask != null) {
                            getStreamInfoTask.cancel(true);
                            getStreamInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section's heading, divider and text are shown together when its field is non-empty
        // and hidden together otherwise; a missing title shows track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                        // restore the scroll position of the description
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Picks the task that gathers the details: live streams use StreamInfoTask2, assets
            // use MetadataLoader on an opened file descriptor, and other items use StreamInfoTask
            // on the uri; each task is kept in getStreamInfoTask so it can be cancelled.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml skips the network query and shows
                    // the dialog with empty stream info.
                    if (isNewHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        StreamInfoTask2 shoutcastTask = new StreamInfoTask2(new Radio81524$15(this, trackItem));
                        getStreamInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showTrackInfo(trackItem, TrackInfo2.empty());
                    return;
                }
                pendingTrackItem = trackItem;
                // Assets are opened through the AssetManager; openFd throws IOException for a
                // missing file or one it cannot open as a descriptor.
                if (trackItem.isAsset()) {
                    MetadataLoader assetTask = new MetadataLoader(new Radio81524$16(this, trackItem));
                    getStreamInfoTask = assetTask;
                    try {
                        String url = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null or
                        // empty folder uses "a.mp3" alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // On failure the task and pending item are cleared so a later request
                        // starts clean.
                        e.printStackTrace();
                        getStreamInfoTask = null;
                        pendingTrackItem = null;
                        // Posted so the progress dialog finishes being prepared before
                        // Radio81524$17 removes it.
                        if (uiHandler != null) {
                            uiHandler.post(new Radio81524$17(this, trackItem));
                        }
                        return;
                    }
                }
                // Non-asset, non-live items query the stream at their uri.
                StreamInfoTask streamTask = new StreamInfoTask(new Radio81524$16(this, trackItem));
                getStreamInfoTask = streamTask;
                streamTask.execute(new String[]{trackItem.uri});
                return;
            }
            // With no pending item, the dialog is removed once the current preparation has
            // finished, and a toast is shown.
            if (uiHandler != null) {
                uiHandler.post(new Radio81524$18(this));
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * The flag stays true until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Records the pending type and track, then either asks for storage permission (with an
     * explanation dialog when Android suggests one) or, when it is already granted, sets the sound
     * at once and clears the pending values.
     */
    private void requestStorageThenSet(int ringtoneType, int position) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = position;

        // The request code passed for the permission equals ringtoneType, which
        // onRequestPermissionsResult maps back to a RingtoneManager type.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingPermissionType as request code, the same
                                        // value stored when this method began.
                                        ActivityCompat.requestPermissions(Radio81524.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;

                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;

                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // No explanation is needed, so the system prompt is shown directly with the type
                // as request code.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // already have permission
            switch (ringtoneType) {
                case 1:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Pending values are cleared here because no permission result will arrive to clear
            // them.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Explains why system-settings access is needed; OK opens the per-app write-settings screen
     * and the flow resumes in onActivityResult, while Cancel or dismissal drops the pending
     * request.
     */
    private void requestWriteSettingsThenSet(int ringtoneType, int position) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = position;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The data uri targets this app's package so the settings screen
                                // opens on its own toggle.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;

                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * The same listener serves both buttons, so it must switch on which; back or an outside tap
     * goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Asks the manager to load the saved playlist file, passing the age limit in milliseconds; the
     * outcome arrives as a PlaylistManagerReceiver broadcast.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio81524.PlaylistManager.action.LOAD", null, this, Radio81524_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio81524_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio81524_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Can be called from a background task because the UI work is posted to uiHandler. Task and
     * pending item are cleared before posting, and the runnable removes the progress dialog and
     * opens dialog 2 with the collected fields.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        getStreamInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // A null info, or the object returned by TrackInfo2.empty() compared by
                    // reference, gives a title-only dialog with no stream status.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");
                        // Example: item title "Station" and song title "Tune" give "Station", a
                        // blank line, then "Tune"; an empty song title leaves just "Station".
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + newline + newline + trackInfo.getSongTitle() : item.title;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";

                        // A status of 0 reads as offline; any other value reads as online.
                        trackInfoShoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                    }
                    // The description always comes from the playlist item and the scroll starts at
                    // the top.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Static entry points taking the activity, so code outside this class can reach the private
     * showTrackInfo and the track-info state.
     */
    static void showLiveTrackInfo(Radio81524 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio81524 radio) {
        radio.getStreamInfoTask = null;
    }

    static void clearPendingTrackInfoItem(Radio81524 radio) {
        radio.pendingTrackItem = null;
    }

    static void resetTrackInfoScroll(Radio81524 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Only expandable playlists are refreshed on return: an EXPANDED status triggers a new
     * expansion and a SAVED status a load of a file older than one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio81524_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Reads the player type preference, binds to AudioService unless a bind exists or is pending,
     * registers the three local receivers, and refreshes the controls; onStop undoes the binding
     * and registrations, so each start registers afresh.
     */
    @Override
    public void onStart() {
        super.onStart();

        // PodcastPreferences supplies the stream mode each time the screen becomes visible, so a
        // changed setting takes effect on return.
        streamMode = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver field doubles as the registered flag: null means not registered, and
        // onStop sets it back to null after unregistering.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.zalrabex.music90s.radio.Radio81524.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.zalrabex.music90s.radio.Radio81524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.zalrabex.music90s.radio.Radio81524.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.zalrabex.music90s.radio.Radio81524.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.zalrabex.music90s.radio.Radio81524.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        updateNowPlayingUi();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * sync, unbinds from the service, unregisters all receivers and drops cached view references.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio81524_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistState();
            }
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Both flags are cleared after unbinding so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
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

        // Cleared so the next setTrackTitle or broadcast looks the views up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshing();
    }

    // asks the playlist manager to expand the playlist from the track resources
    private void expandPlaylist() {
        // An empty playlist with this screen's name, source, shuffle mode, repeat off and
        // class-name id is placed in the manager's static holder before the EXPAND intent is sent;
        // the intent names the four resource arrays and the JSON file.
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio81524.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio81524_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio81524/radio_playlist_406541_432666_81524";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio81524_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio81524_track_files);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio81524_track_titles);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio81524_track_descriptions);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio81524_track_types);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio81524_playlist.json");
        // The manager is asked to save right after expanding, so onRestart later sees a SAVED
        // status.
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshing();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
     * position and starts any pending auto-play.
     */
    private void updateList() {
        if (recyclerView == null) return;

        // The adapter gets this activity as context and as both listeners, plus the row layout for
        // this screen.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio81524));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist == null || audioService == null) {
            return;
        }

        // Auto-play starts only when the service is stopped, or paused on another playlist.
        // Example: index 3 with a stopped service plays track 3; in every case the index returns
        // to -1 so it is used at most once.
        if (autoPlayTrackIndex >= 0) {
            boolean playlistIsActive = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistIsActive)) {
                playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
            autoPlayPending = false;
        } else
        if (autoPlayPending) {
            // A pending auto-play without an index starts track 0 under the same conditions.
            boolean playlistIsActive = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistIsActive)) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Writes the mode to this screen's playlist and to the service's playlist, which can be
     * separate objects, then stores it as PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }
        // commit writes synchronously, so the mode is on disk before the toast shows.
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Prefers this screen's playlist, then the service, and returns SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                return Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Sets the service's repeat mode through its setter, then this playlist's field, then stores
     * it as REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One Toast object is reused, so quick toggles replace the shown text instead of stacking
     * messages.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing this screen's playlist,
     * play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }



    /**
     * Stores the first fully visible row, using 0 when none is, plus the player state and current
     * track; only listIndex is read back by restoreListPosition.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION occurs for an empty list or one with no row fully visible.
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
     * Scrolls to the saved row, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }


    /**
     * True only when the service is bound, a playlist exists and isSameAs reports it equal to the
     * service's playlist.
     */
    private boolean isPlaylistActive() {
        if (audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the track-info state and flags read back in onCreate under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it shows; otherwise the
        // key is omitted and onCreate reads 0.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The scroll position is saved on every pause so restoreListPosition can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The info task is cancelled before the activity goes, and the service reference is dropped.
     */
    @Override
    public void onDestroy() {
        if (getStreamInfoTask != null) {
            getStreamInfoTask.cancel(true);
            getStreamInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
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
     * On connect: take the service from the binder, refresh the controls, restart the blink when
     * paused, then either adopt the service's playlist when it is the same list or give it ours
     * when it has none, and finally run any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the binder's serviceReference; later steps check audioService
            // for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;

            updateNowPlayingUi();

            // A service paused on this playlist resumes the blinking time display.
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is a different list is left alone, so binding
                // never interrupts other playback.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // this is the same as the service playlist, so we can use it instead, keep the index
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, receives this screen's list
                    // with auto-play off.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Unlike updateList, this plays the pending track without checking whether the
                // service is stopped or paused.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared; the service reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    /**
     * Acts only when this screen's playlist is the service's. The title is set only when the
     * cached title view was cleared; the time shows the service position, or 0:00 when it is -1 or
     * the service is inactive.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String time = position != -1 ? TimeFormatter.format(position) : "0:00";
                setTimeText(time);

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Removing pending callbacks first keeps at most one progress update
                        // queued on this view.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Updates the seek bar and time from the service position and schedules itself again after
     * 1000 ms while the service is playing, on the seek bar when it exists and on the time view
     * otherwise; -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Once playback stops, no further run is scheduled and the last position stays
                    // on screen.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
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
     * Stores the bound cache service, sets its current file to audio_cache.dat and preloads this
     * screen's cache file; disconnecting clears the bound flag and cacheClient.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio81524_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            cacheClient = null;
        }
    };

    /**
     * With -1 the text color comes from the toolbar theme, and the previous color is kept when no
     * theme is set; the accent falls back to the text color. Play, pause and stop icons and both
     * texts are tinted with the text color.
     */
    private void updateToolbarColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                toolbarTextColor = color;
            }
        }
        else {
            toolbarTextColor = color;
        }
        toolbarAccentColor = toolbarTextColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), toolbarTextColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN replaces the icon's colors with the tint while keeping its shape.
            playButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarTextColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(toolbarTextColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as a phone; a device reporting PHONE_TYPE_NONE does not.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null) return true;
        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * -1 means no request is pending; the request methods set both values and the result handlers
     * reset them.
     */
    private int pendingPermissionType = -1, pendingPermissionTrack = -1;

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream and, for ringtones, the device has a phone; it then starts
     * SetRingtoneService with the item, folder and type.
     */
    private void setRingtoneOrSound(int position, int type ) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    // Live streams are refused with a message naming the chosen sound type.
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else
                    if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Ringtone requests on a device without telephony are refused;
                        // notification and alarm sounds are still allowed.
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item);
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
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
     * any other value.
     */
    private String getRingtoneTypeName(int type) {
        int stringId = 0;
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(stringId);
    }

    /**
     * Before Android M (API 23) no special permission is needed, so true is returned; from M on
     * the answer comes from Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Sets the current index before reading the row, so the playlist points at the chosen track
     * even when no service is bound yet.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The played item is taken from the adapter; a null item or missing service stops here
        // after the index change.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view lets updateNowPlayingUi set the new title.
            trackTitleView = null;
            // When not bound, the play intent is also used to bind, and onServiceConnected
            // refreshes the controls.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    // Used for tracking the task of getting track info
    AudioItem pendingTrackItem;
    /**
     * The running info task, if any; the progress dialog's cancel and onDestroy cancel it, and
     * showTrackInfo clears it.
     */
    TrackInfoTask getStreamInfoTask;

    /**
     * Fields shown in dialog 2, filled by showTrackInfo and saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Vertical scroll of the description, restored with a posted scrollTo after layout.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is open; its OK and cancel handlers reset it.
     */
    boolean showingTrackInfo;
    /**
     * Uri compared by isNewHtml; volatile because it may be read and written on different threads.
     * It is saved under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Created with the no-argument constructor during construction, so it posts to the main
     * thread's looper.
     */
    private final Handler uiHandler = new Handler();

    /**
     * False for a null uri or one equal to lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        boolean newHtml = html != null && !html.equals(lastBadHtml);
        return newHtml;
    }

    /**
     * Shows the refresh spinner when the menu item exists; otherwise records the request so
     * onCreateOptionsMenu starts it.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner and clears any deferred start.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Places this screen's playlist in the manager's static holder and asks the manager to save it
     * to the JSON file.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio81524.PlaylistManager.action.SAVE", null, this, Radio81524_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio81524_playlist.json");
        Radio81524_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
}
