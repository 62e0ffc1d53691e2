/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives a bound
 * AudioService by sending it start-service intents while following its state through local
 * broadcasts. The playlist is either built at once from resource arrays or loaded and expanded by
 * the Radio81531_PlaylistManager service. That service hands results back through its static
 * current-playlist slot plus a broadcast that PlaylistManagerReceiver handles. Track context menus
 * set sounds after the write-settings and storage permission steps, share text, show track info
 * dialogs and control AudioCacheService downloads. onCreate builds views and starts loading,
 * onStart binds the audio service and registers receivers, and onStop saves, unbinds and
 * unregisters. The pending ringtone fields carry a request across permission round trips, and the
 * trackInfo fields carry dialog contents across dialog creation, preparation and instance saves.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
import android.support.v4.content.ContextCompat;

import com.zalrabex.music90s.radio.Playlist.RepeatMode;
import com.zalrabex.music90s.radio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own track-click and
 * context-menu listener; refreshPlaylistView passes this for all three roles when it creates the
 * PlaylistAdapter.
 */
public class Radio81531 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean initialized = true;
  /**
   * One helper shared by every instance; isParentReachable asks it with the "material" key.
   */
  private static AndromoActivity.ActivityHelper parentReachability = new AndromoActivity.ActivityHelper();
  /**
   * -1 marks the station as unset; onCreate swaps it for StationNames.getDefaultIndex, and the
   * share paths use it as a fallback name when no track text can be built.
   */
  int stationId = -1;

  /**
   * Holds one of the REQUEST_SET_AS_* codes, or -1 when nothing is pending. The same code doubles
   * as the requestCode of the storage permission request, so onRequestPermissionsResult can switch
   * on it.
   */
  private int pendingRingtoneType = -1; // only allow 1 at a time because of permissions
  /**
   * Playlist position of the track waiting for permissions, -1 when none; it is read back in
   * onActivityResult and onRequestPermissionsResult and reset to -1 whenever a request ends or is
   * cancelled.
   */
  private int pendingItemIndex = -1;


  /**
   * Stays 0 until onToolbarSwatchReady reports a background color other than -1.
   */
  private int toolbarColor; // Get color from toolbar. See onToolbarSwatchReady


  /**
   * Mirrors the last text passed to setTrackTitle even when no title view exists; it is saved in
   * the instance state and compared against the no_track string by AudioServiceReceiver to decide
   * whether a title was cleared.
   */
  private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private Playlist playlist;
    private PendingLoader cacheRequest;
    /**
     * Cancelled and dropped in onStop so no background sync outlives the visible activity.
     */
    private CacheSyncTask cacheTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Starting tint, replaced by applyColorScheme once the toolbar theme or swatch supplies a text
     * color.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * True only between onServiceConnected and onStop's unbind (or a service disconnect).
     */
    private boolean audioServiceBound = false;
    /**
     * Set when a bind has been issued but not yet connected, so onStart and playTrack do not issue
     * a second bindService; onStop clears it together with audioServiceBound.
     */
    private boolean bindRequested = false;

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * onCreate sets this false; refreshPlaylistView and the audio connection consume it and clear
     * it after starting track 0.
     */
    private boolean playFirstOnLoad;
    /**
     * Whether the playlist goes through the playlist manager; it decides whether onRestart
     * reloads, whether onStop saves, and it is kept in the instance state.
     */
    private boolean playlistExpandable;
    private View trackInfoView;

  @Override
  protected void onToolbarSwatchReady(int bgColor, int textColor)
  {
    // -1 means no swatch color, in which case the control bar keeps its layout background.
    if (bgColor != -1) {
      toolbarColor = bgColor;
      // Use the actual toolbar color as the background of the player controls
      LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
      // The lookup is null-checked because the inflated controls may not carry this id.
      if (playerControls != null) {
        playerControls.setBackgroundColor(toolbarColor);
      }
    }

    // textColor may still be -1 here; applyColorScheme resolves that case from the toolbar theme.
    applyColorScheme(textColor);
  }

  /**
   * Resolves primaryColor from the given color or from the toolbar theme, derives secondaryColor
   * from the theme accent with primaryColor as its fallback, then tints the play, pause and stop
   * icons and colors the title and time text. With -1 and no toolbar theme, primaryColor keeps its
   * previous value.
   */
  private void applyColorScheme(int textColor)
  {
    ImageView image;

    // -1 means use the text color of the toolbar theme
    if (textColor == -1) {
      int toolbarStyleResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarStyleResId != 0) { // be sure something is returned
        textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarStyleResId));
        primaryColor = textColor;
      }
    }
    else {
      primaryColor = textColor;
    }

    // secondaryColor falls back to the primary color when the theme attribute resolves to 0.
    secondaryColor = primaryColor;
    int toolbarStyleResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarStyleResId != 0) { // be sure something is returned
      secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarStyleResId), primaryColor);
    }

    image = (ImageView) findViewById(R.id.play);
    if (image != null) {
      // SRC_IN keeps each icon's shape from its alpha and replaces its color with the tint.
      image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    image = (ImageView) findViewById(R.id.pause);
    if (image != null) {
      image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView;
    textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    image = (ImageView) findViewById(R.id.stop);
    if (image != null) {
      image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Builds "title (band, album, year)" from whichever of the three extra fields are non-empty,
   * appends the stream address for remote items, and falls back to the uri alone when the title is
   * empty. For example, title "Song", artist "Band", no album, year "1995" and a remote uri U give
   * "Song (Band, 1995) U". A null item, or an empty title and empty uri, puts "" into the
   * listening_to format.
   */
  private String getNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String band = item.artist;
                String album = item.album;
                String year  = item.year;

                boolean haveBand = (band != null && band.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // If we have at least 1 field other than the title then add those fields to the title
                if (haveBand || haveAlbum || haveYear) {
                    // Put these fields inside parentheses

                    title += " (";

                    // Fields are joined with ", " in the fixed order band, album, year, so only
                    // present fields get a separator: band "B" and album "A" with no year give "
                    // (B, A)".
                    if (haveBand) {
                        title += band;
                        if (haveAlbum) {
                            title += ", ";
                            title += album;
                            if (haveYear) {
                                title += ", ";
                                title += year;
                            }
                        }
                        else {
                            if (haveYear) {
                                title += ", ";
                                title += year;
                            }
                        }
                    }
                    else {
                        if (haveAlbum) {
                            title += album;
                            if (haveYear) {
                                title += ", ";
                                title += year;
                            }
                        }
                        else {
                            if (haveYear) {
                                title += year;
                            }
                        }
                    }

                    title += ")";
                }

                // Remote items get their uri after a space even when no parenthesised fields were
                // added.
                if (item.isRemote()) {
                    // Append the stream address
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                nowPlaying = title;
            }
            else {
                // With an empty title, the uri stands in for the whole description and the artist,
                // album and year are ignored.
                String description = item.uri;

                if (description != null && description.length() > 0)
                    nowPlaying = item.uri;
            }
        }

        // Every path ends in the listening_to format string, so the result carries that prefix
        // even when nowPlaying is "".
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Codes 1 to 3 serve both as the pending ringtone type and as the runtime permission
     * requestCode; they map to RingtoneManager types in checkStoragePermissionThenSet and
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_SET_AS_RINGTONE = 1;
    private static final int REQUEST_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_AS_ALARM_SOUND = 3;
    /**
     * Activity-result code for the system write-settings screen, handled in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * False whenever the service is not bound or no playlist is loaded, so callers can use it as a
     * combined null and ownership guard.
     */
    private boolean audioServiceIsPlayingThisPlaylist()
    {
        // Return true if the audio service exists and is playing tracks from this playlist
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

  /**
   * Second step of the set-as-sound flow, reached after write-settings access is confirmed. With
   * storage permission granted, it calls setAsRingtone at once and clears the pending fields.
   * Otherwise it either explains first through a confirm dialog or requests directly, passing
   * ringtoneType as the requestCode so onRequestPermissionsResult finishes the job with
   * pendingItemIndex.
   */
  private void checkStoragePermissionThenSet(int ringtoneType, int itemIndex)
  {
    // Be sure we have PERMISSION_GRANTED, else ask for permission.
    pendingRingtoneType = ringtoneType;
    pendingItemIndex = itemIndex;
    // The pending fields are stored before this check because both the dialog callback and the
    // permission result read them later.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Explain why the permission is needed
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              // showConfirmDialog wires this listener to both buttons, so BUTTON_NEGATIVE arrives
              // here and resets the pending request.
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  // NOTE: Don't clear pending ringtone type and index because it is reused
                  // in the callback from the permission request
                  // Request the permission
                  ActivityCompat.requestPermissions(
                    Radio81531.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRingtoneType);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  // Cancelled
                  pendingRingtoneType = -1;
                  pendingItemIndex = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              // Back press or a touch outside dismisses without a button, so the pending request
              // is reset here as well.
              pendingRingtoneType = -1;
              pendingItemIndex = -1;
            }
          });
      }
      else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(
          this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          ringtoneType);
      }
    }
    else {
      // Maps request codes to RingtoneManager types, for example REQUEST_SET_AS_NOTIFICATION_SOUND
      // (2) to TYPE_NOTIFICATION; an unknown code sets nothing but still clears the pending fields
      // below.
      switch (ringtoneType) {
        case REQUEST_SET_AS_RINGTONE: {
          setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case REQUEST_SET_AS_NOTIFICATION_SOUND: {
          setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case REQUEST_SET_AS_ALARM_SOUND: {
          setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
          break;
        }
      }

      // The set ran synchronously, so nothing remains pending.
      pendingRingtoneType = -1;
      pendingItemIndex = -1;
    }
  }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The class-name array comes from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Set up ads
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad is loaded into contentAdLayout only after the superclass has done its
        // delayed-load work.
        AdManager.loadContentAd(this, layout);
    }

    @Override
    public final void onTrackClick(int position)
    {
        // Ignore if this is the header
        if (position < 0)
            return;

        // playTrack moves the playlist cursor first and only contacts the service when an adapter
        // item and a service reference exist.
        playTrack(position);

        getRadioEventName();
        getActivityTitleForAnalytics();
    }

  /**
   * Each entry's group id encodes the action (1 ringtone, 2 notification sound, 3 alarm, 4 share,
   * 6 track info) and its item id carries the position; onContextItemSelected decodes both. An
   * invalid position adds nothing, a null item gets a generic header and no info entry, and the
   * ringtone entry also needs telephony.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position)
  {
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        AudioItem item = playlist.getItem(position);
        if (item != null) {
          menu.setHeaderTitle(item.title);
          menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && isTelephonyAvailable()) {
          menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
          menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
          menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
          menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * The item id is the playlist position, so -1 goes straight to the superclass. Otherwise the
   * group id picks the action; every handled group returns true even when its feature flag or a
   * null check made it do nothing, and unknown groups fall through to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // If this context item is not handled here then pass it to the superclass
    int itemIndex = item.getItemId();
    if (itemIndex != -1) {
      int groupId = item.getGroupId();
      switch (groupId) {
        case 1: {
          if (ringtoneEnabled) {
            // On Android M and later, setting a sound needs system-settings write access before
            // storage access. Without it, requestWriteSettingsPermission stores the request, and
            // onActivityResult later resumes here via checkStoragePermissionThenSet.
            if (canWriteSettings()) {
              checkStoragePermissionThenSet(REQUEST_SET_AS_RINGTONE, itemIndex);
            }
            else {
              requestWriteSettingsPermission(REQUEST_SET_AS_RINGTONE, itemIndex);
            }
          }
          break;
        }
        case 2: {
          if (notificationEnabled) {
            if (canWriteSettings()) {
              checkStoragePermissionThenSet(REQUEST_SET_AS_NOTIFICATION_SOUND, itemIndex);
            }
            else {
              requestWriteSettingsPermission(REQUEST_SET_AS_NOTIFICATION_SOUND, itemIndex);
            }
          }
          break;
        }
        case 3: {
          if (alarmEnabled) {
            if (canWriteSettings()) {
              checkStoragePermissionThenSet(REQUEST_SET_AS_ALARM_SOUND, itemIndex);
            }
            else {
              requestWriteSettingsPermission(REQUEST_SET_AS_ALARM_SOUND, itemIndex);
            }
          }
          break;
        }
        case 4: {
          if (shareEnabled) {
            // Share text comes from getNowPlayingText, with the station name as a fallback; the
            // chooser starts only when an item was found.
            String nowPlayingText = "";
            Intent sendIntent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(itemIndex);
              if (audioItem != null) {
                nowPlayingText = getNowPlayingText(audioItem);
                if (nowPlayingText.length() == 0)
                  nowPlayingText = getString(R.string.listening_to,
                    StationNames.getName(this, stationId));
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (sendIntent != null)
              startActivity(sendIntent);
          }
          break;
        }
        case 6: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
              // trackInfoItem is set before showDialog because onPrepareDialog for
              // DIALOG_STREAM_INFO reads it to choose and start the fetch task.
              trackInfoItem = audioItem;
              showDialog(DIALOG_STREAM_INFO);
            }
          }
          break;
        }
        case 11: // Download menu item
        {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                // Download-and-play: the AudioService PLAY intent is wrapped in a PendingIntent
                // with a fresh request id. PendingIntents that match on request code and intent
                // are reused with their old extras, so the fresh id keeps each track index and
                // title apart.
                int requestId = IdGenerator.nextId();

                Playlist curPlaylist = playlist;
                String itemName = audioItem.title;
                Intent downloadPlayIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
                downloadPlayIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", itemIndex);
                downloadPlayIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                if (curPlaylist != null) {
                  downloadPlayIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", curPlaylist.id);
                }
                downloadPlayIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio81531_PlaylistManager.getActionPrefix());
                if (itemName != null && !itemName.isEmpty()) {
                  downloadPlayIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", itemName);
                }

                // The service also receives a PendingIntent that reloads the saved playlist JSON,
                // so playback can rebuild the playlist from disk.
                Intent playlistRequest = Radio81531_PlaylistManager.createLoadIntent(
                  this, "Radio81531_playlist.json");
                downloadPlayIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, IdGenerator.nextId(), playlistRequest, 0));

                PendingIntent autoPlayIntent = PendingIntent.getService(
                  this, requestId, downloadPlayIntent, 0);
                // If the PendingIntent cannot be created, no download starts and a toast reports
                // the failure.
                if (autoPlayIntent != null) {
                  // Download or stream and play immediately
                  if (audioCacheService != null) {
                    // A bound cache service is called directly; otherwise the cache service is
                    // started with an equivalent DOWNLOAD intent carrying the same autoplay
                    // PendingIntent.
                    audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                  }
                  else {
                    Intent downloadIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    startService(downloadIntent);
                  }
                  getRadioEventName();
                  getActivityTitleForAnalytics();
                }
                else {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
            }
          }
          break;
        }
        case 12: // Queue for download menu item
        {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
              // Only downloadable items that are not live streams are queued, with autoplay off; a
              // bound cache service takes the uri directly, otherwise a DOWNLOAD intent starts the
              // service.
              if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                if (audioCacheService == null) {
                  Intent queueIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  queueIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                  queueIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                  startService(queueIntent);
                }
                else {
                  audioCacheService.downloadFile(audioItem.uri);
                }
              }
            }
          }
          break;
        }
        case 13: // Cancel queued download menu item
        {
          // Cancelling needs the bound cache service; without it this case does nothing.
          if (playlist != null && audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        }
        case 14: // Play downloaded menu item
        case 15: // Play streaming menu item
        {
          // Both play variants take the same path; playTrack decides from the service state how
          // playback starts.
          playTrack(itemIndex);
          getRadioEventName();
          getActivityTitleForAnalytics();
          break;
        }
        case 16: // Pause streaming menu item
        {
          // Pause and stop act only when the service is playing this playlist and the chosen row
          // is its current track, so a stale menu on another row has no effect.
          if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;
        }
        case 17: // Stop streaming menu item
        {
          if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          break;
        }
        case 18: // Stop cache or stream menu item
        {
          // For the track now playing, playback stops and its cached size is reset to 0. For any
          // other track, only the size is reset, and only when the cache service is bound. The
          // list repaints only if one of these ran.
          if (audioService != null && playlist != null) {
            boolean changed = false;
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              audioService.stopPlayback();
              if (audioCacheService != null) {
                audioCacheService.setItemSize(playlist.getUri(itemIndex), 0);
              }
              changed = true;
            }
            else if (audioCacheService != null) {
              audioCacheService.setItemSize(playlist.getUri(itemIndex), 0);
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
        }
        case 19: // Delete menu item
        {
          // Deletion goes through the bound cache service when available, otherwise through a
          // DELETE intent that starts it.
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
              if (audioCacheService == null) {
                Intent deleteIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                startService(deleteIntent);
              }
              else {
                audioCacheService.deleteCachedFile(audioItem.uri);
              }
            }
          }
          break;
        }
        default: {
          return super.onContextItemSelected(item);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio81531_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Always returns "radio_event".
     */
    private static String getRadioEventName()
    {
      return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resource arrays and save the
     * result to Radio81531_playlist.json. The builder put in the static slot carries the same path
     * and settings as the direct build in onCreate. The manager's reply arrives as a
     * PLAYLIST_EXPANDED or ERROR broadcast, and PlaylistManagerReceiver stops the spinner started
     * here.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent("com.zalrabex.music90s.radio.Radio81531.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio81531_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.path = "Radio81531" + "/" +  "radio_playlist_406541_432666_81531";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Shuffle follows the current playlist or service; repeat starts OFF but is replaced by
        // the old playlist's repeat mode when the expanded list is received.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        // The playlist manager service picks up the playlist from here
        Radio81531_PlaylistManager.setCurrentPlaylist(builder.build());

        // Add extras for the expanding arguments
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio81531_track_files);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio81531_track_titles);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio81531_track_descriptions);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio81531_track_types);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio81531_playlist.json");

        // Save the playlist to disk once it has been expanded
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // If the options menu does not exist yet, startRefreshSpinner only records the request for
        // onCreateOptionsMenu.
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and swaps the playlist into it later, restores the saved
     * scroll position, then handles pending autoplay. The intent's autoPlayTrack takes priority
     * over playFirstOnLoad; both need a loaded playlist and a service reference, and the audio
     * connection handles them if the service arrives later.
     */
    private void refreshPlaylistView()
    {
        // Make sure the recycler view is valid before trying to set its adapter!
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
            R.layout.audio_list_row_radio81531
            ));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isStopped() || (isPaused() && not this
                // playlist): a service paused on this same playlist is left alone, while a stopped
                // one always starts the track.
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not the track started, so an intent's autoplay request is
                // used at most once.
                autoPlayTrack = -1;
            }
            else {
                if (!playFirstOnLoad) {
                    return;
                }
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist) {
                    playTrack(0);
                }
            }
            playFirstOnLoad = false;
        }
    }

    /**
     * Retrieve an instance of the preferences for the shared application.
     *
     * @return A reference to the SharedPreferences object.
     */
    private SharedPreferences getPrefs()
    {
        // A named preferences file, separate from the activity-private getPreferences file that
        // holds the list position; it stores PLAYLIST_MODE and REPEAT_MODE.
        SharedPreferences prefs =
          getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", Context.MODE_PRIVATE);

        return prefs;
    }

    /**
     * Prefers the activity's playlist, then the bound service, then SEQUENTIAL when neither
     * exists.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
          if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
          }
          else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
          }
          else {
            shuffleMode = ShuffleMode.SEQUENTIAL;
          }
        }
        return shuffleMode;
    }

    /**
     * Uses the listIndex written by saveListState, or 0 on first run, and scrolls without
     * animation.
     */
    private void restoreListPosition()
    {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Records the first fully visible row, plus the playlist's player state name and current
     * index; findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which
     * is stored as 0. commit writes synchronously before returning.
     */
    private void saveListState()
    {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1) firstVisibleIndex = 0; // Avoid -1 problems
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor ed = settings.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisibleIndex);

                    if (playlist != null) {
                        // Also save the playlist state
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable ()
    {
        // Reachability is decided by the shared helper with the "material" key.
        return parentReachability.isReachable(this, "material");
    }

  @Override
  public void onBackPressed()
    {
        super.onBackPressed();
    }
    private Toast toast = null;
    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
     * it; null or empty text shows nothing.
     */
    private void showToast (String text)
    {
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
    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which can be the
     * same object, then saves its name as PLAYLIST_MODE. Callers pass enum constants; a null mode
     * would throw at name().
     */
    private void setPlaylistMode(ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        // Get the audio service playlist, to also save it there
        Playlist playlist = null;
        // From here on, playlist names the local variable holding the service's copy, not the
        // field.
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        // Save the mode in the preferences for use by any new playlists
        SharedPreferences settings = getPrefs();

        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The service gets the new mode through its own setter first, then the activity's playlist is
     * updated and the mode name is saved as REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message)
    {
        if (audioService != null) {
            // Need to update the audio service playlist so it starts the next track according to the new mode
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save the mode in the preferences for use by any new playlists
        SharedPreferences settings = getPrefs();

        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The same click listener serves OK and Cancel, so each listener passed in must switch on
     * which; dismissal without a button goes to onCancelListener.
     */
    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener onClickYes,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this).setMessage(text)
          .setPositiveButton(android.R.string.ok, onClickYes)
          .setNegativeButton(android.R.string.cancel, onClickYes)
          .setOnCancelListener(onCancelListener)
          .create()
          .show();
    }

  @Override
    public void onPause()
    {
        super.onPause();

        // List position is saved on every pause, so onRestart and a later onCreate reopen at the
        // same row.
        saveListState();

        retainingInstance = false;
    }

    /**
     * Constructed with the activity, so posted runnables run on the main thread that builds the
     * activity.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Recorded in onCreate from the default display.
     */
    private int lastRotation = -1;
    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the framework retains an instance across a configuration change; onPause resets
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Acts only when the service plays this playlist. The title is pulled from the service only
     * while trackTitleView is null, which happens after playTrack or onStop. removeCallbacks
     * before postDelayed keeps repeated calls from stacking several one-second progress loops. A
     * position of -1 shows "0:00".
     */
    private void updatePlaybackUi()
    {
      if (audioService != null && audioServiceIsPlayingThisPlaylist()) {
        if (audioService.isActive()) {
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int seekPosition = audioService.getPosition();
          setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");

          if (audioService.isPlaying() && currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.postDelayed(progressUpdater, 1000); // start again every 1 second
          }
        }
        else {
          setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
      }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                // The write-settings grant is checked directly with canWriteSettings rather than
                // through resultCode, then the storage step resumes if a request is pending.
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                        checkStoragePermissionThenSet(pendingRingtoneType, pendingItemIndex);
                    }
                }
                else {
                    // Cancelled
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
                break;
        }
        // super runs for every request code, including the one handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

  @Override
  protected void onRestart()
    {
        super.onRestart();

        // Only manager-backed playlists are refreshed on restart: EXPANDED status re-expands and
        // SAVED reloads the file if under a day old; any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio81531_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_AGE_MILLISECONDS);
            }
        }
    }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Each requestCode is the pending ringtone type passed to requestPermissions, and the grant
    // result is applied to pendingItemIndex. An empty grantResults array is treated as a denial.
    switch (requestCode) {
      case REQUEST_SET_AS_RINGTONE: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case REQUEST_SET_AS_NOTIFICATION_SOUND: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case REQUEST_SET_AS_ALARM_SOUND: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        // All the other requests belong to the superclass
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }

    // The pending fields are reset after any result, including results passed to the superclass.
    pendingRingtoneType = -1;
    pendingItemIndex = -1;
  }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        // Every key written here is read back in onCreate. trackInfoItem is saved as a Parcelable
        // so an unfinished info fetch survives recreation.
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the last stored trackInfoScrollY is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onDestroy()
    {
        // cancel(true) may interrupt the running fetch, and the references are dropped so no late
        // result reaches a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

  private void setTimeText(String time)
    {
        // The view is looked up on first use and again after onStop clears view references.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

  /**
   * Called when a fetch finishes. It clears the task and item so the progress dialog's cancel
   * handler no longer acts, then posts the dialog work to mainHandler. The progress dialog is
   * removed, the trackInfo strings are rebuilt, and DIALOG_TRACK_INFO is shown; onPrepareDialog
   * copies the strings into its views.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo2 trackinfo)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_STREAM_INFO);

                    // If trackinfo is missing, only the item's own data is shown
                    if (trackinfo != null && trackinfo != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");
                        // With item title "Station" and song title "Tune" the dialog title becomes
                        // "Station", a blank line, then "Tune"; an empty song title leaves just
                        // "Station".
                        trackInfoTitle = trackinfo.getSongTitle().length() > 0 ? item.title + newline + newline + trackinfo.getSongTitle() : item.title;

                        // Five lines: status (online when status is non-zero), current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each filled
                        // into its string resource.
                        trackInfoShoutcast = getString(trackinfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                          + getString(R.string.metadata_current_listeners, trackinfo.currentListeners, trackinfo.uniqueListeners) + newline
                          + getString(R.string.metadata_peak_listeners, trackinfo.peakListeners) + newline
                          + getString(R.string.metadata_max_listeners, trackinfo.maxListeners) + newline
                          + getString(R.string.metadata_bitrate, trackinfo.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those three
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * Restored from the saved state; a live-stream uri equal to it makes onPrepareDialog skip the
     * network fetch and show empty info.
     */
    volatile String lastBadHtml;

    /**
     * True for any non-null value that differs from lastBadHtml, so a null lastBadHtml accepts
     * every non-null uri, and a null argument gives false.
     */
    private boolean hasChangedHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

  /**
   * Share is pinned to the action bar with its icon when enabled, or removed. Refresh stays only
   * when needRefreshAction is set; its reference is kept so the spinner can expand it, and a
   * spinner requested before the menu existed (startProgressWhenReady) starts here. Without
   * refresh, the reference is nulled so spinner calls do nothing.
   */
  @Override
  public boolean onCreateOptionsMenu (Menu menu)
  {
    MenuInflater mi = getMenuInflater();
    mi.inflate(R.menu.radio_list_options_menu, menu);
    if (shareMenuEnabled) {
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
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshSpinner();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(mi, menu, false);
  }

  /**
   * Static package-level entry points that let other classes in the package act on an instance's
   * private track info state.
   */
  static void showLiveTrackInfo(Radio81531 radio, AudioItem item, TrackInfo2 info) {
      radio.showTrackInfo(item, info);
  }

  static void clearTrackInfoTask(Radio81531 radio) {
      radio.trackInfoTask = null;
  }

  static void clearPendingTrackInfoItem(Radio81531 radio) {
      radio.trackInfoItem = null;
  }

  static void resetTrackInfoScroll(Radio81531 radio) {
      radio.trackInfoScrollY = 0;
  }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        // Items whose case leaves result false, like the shuffle ones, are also passed to the
        // superclass below.
        switch (item.getItemId()) {
        case R.id.share: {
            String nowPlayingText = "";

            // With an active service, the text comes from the service's now-playing string,
            // skipping the no_track placeholder, and the uri of a remote current item is appended;
            // otherwise the playlist's current item is formatted.
            if (audioService != null && audioService.isActive()) {
                String serviceText = audioService.getNowPlayingText();
                if (serviceText != null && serviceText.length() > 0
                        && !serviceText.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, serviceText);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0)
                      nowPlayingText += " ";
                    nowPlayingText += audioItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
              nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
            }

            // With no usable text, the station name fills the listening_to format.
            if (nowPlayingText.length() == 0)
                nowPlayingText = getString(R.string.listening_to,
                        StationNames.getName(this, stationId));

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(sendIntent);

            result = true;
            break;
        }
        case R.id.stop: {
            if (audioService != null) {
                // Stop is sent as a service intent; result is true even with no service, so the
                // superclass never sees this item.
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
            result = true;
            break;
        }
        case R.id.refresh: {
            // The list position is saved before expanding so the refreshed list reopens at the
            // same row.
            saveListState();
            expandPlaylist();
            getRadioEventName();
            getActivityTitleForAnalytics();
            result = true;
            break;
        }
        case R.id.goto_current_track: {
            // This item only shows a toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;
        }
        case R.id.shuffle_mode_on: {
            setPlaylistMode(ShuffleMode.SHUFFLE, null);
            break;
        }
        case R.id.shuffle_mode_off: {
            setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
            break;
        }
        case R.id.repeat_mode_off: {
            // Repeat changes need a playlist; with none, result stays false and the superclass
            // handles the item.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                result = true;
            }
            break;
        }
        case R.id.repeat_mode_all: {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                result = true;
            }
            break;
        }
        case R.id.repeat_mode_single: {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                result = true;
            }
            break;
        }
        default: {
        }
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Delivers the service instance through the binder's reference, then reconciles playlists. If
     * the service holds a non-empty playlist matching this one, the activity adopts the service's
     * object so both share one cursor; if the service's playlist is null or empty, it is given
     * ours. A service busy with another playlist is left alone. Pending autoplay requests run
     * afterwards.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // This is called when the connection with the service has been created.
            ServiceBinder serviceBinder = (ServiceBinder) service;

            audioService = (AudioService) serviceBinder.serviceReference.get();
            audioServiceBound = true;

            // Before this point the UI could not query the service, so time, title and buttons are
            // refreshed now.
            updatePlaybackUi();

            // Start blinking the current time text if audio is paused when connecting to service
            // and audio service is playing this playlist.
            if (audioService != null && audioServiceIsPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                // Attach the playlist to the audio service if it is currently empty
                // or take the audio service's playlist if it matches this one.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // The adapter gets the same Playlist object, so its rows follow the
                        // service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Unlike refreshPlaylistView, this path plays the requested track without checking
                // the service state.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                }
                else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its last reference.
            audioServiceBound = false;
        }
    };

    /**
     * On connection, keeps the cache service reference, points it at the shared cache file and
     * preloads this station's cache entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder serviceBinder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio81531_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // cacheRequest is dropped together with the binding.
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise the file is
     * resolved through the service's path for that name.
     */
    private boolean cacheFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Gives a freshly loaded playlist to the service while keeping the track it is on. If the
     * service already has a playlist that matches neither the activity's playlist field nor the
     * new one, nothing is attached. The receivers set that field to newPlaylist before calling, so
     * both checks compare against the new list. The service's current index is reused when it
     * points at the service's current item; otherwise that item is found in the new list by item,
     * then by uri.
     */
    private void attachPlaylistToService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the current track of the audio service in the new playlist
                    int index = audioServicePlaylist.getCurrentIndex();
                    // For example, if the service playlist's index is -1 and the service is on an
                    // item with uri U at position 2 of the new list, indexOf or indexOfUri yields
                    // 2, and setCurrentIndex(2) below runs.
                    if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem existingItem = audioService.getCurrentItem();
                        if (existingItem != null) {
                            index = newPlaylist.indexOf(existingItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(existingItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state before the service receives
                // it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Background pass that brings cache entries in line with files on disk and with the service's
     * playback state. doInBackground returns whether any entry changed, and onPostExecute repaints
     * the list when it did. The radio field must refer to the activity before execute, since
     * playlist, services and the recycler view are all read through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio81531 radio;

        @Override
        protected final Object doInBackground(Object[] param) {
            Playlist currentPlaylist = radio.playlist;
            boolean needUpdate = false;

            if (currentPlaylist != null && radio.audioCacheService != null) {
                // Both network checks are taken once per pass, so one pass sees a single
                // connectivity snapshot.
                boolean connected = NetworkState.isConnected();
                boolean online = NetworkState.isDownloadAllowed();

                if (radio.audioService != null) {
                    boolean playingThisPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the service plays another playlist, comparisons run against an empty
                    // item, so no row in this list counts as the current track.
                    AudioItem audioItem = playingThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = radio.playlist.size();
                    for (int i = 0; i < playlistSize && !this.isCancelled(); i++) {
                        AudioItem listItem = radio.playlist.getItem(i);

                        if (listItem != null) {
                            String uri = listItem.uri;
                            boolean isAudioItem = listItem.isSameAs(audioItem);

                            // An entry flagged cached keeps its flag only while connected and its
                            // file exists. A DOWNLOADED entry without the flag gets the flag under
                            // the same test, or is reset to NONE. Example: cached, file exists,
                            // offline: the flag is cleared.
                            if (radio.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(connected && radio.cacheFileExists(cacheItem.fileName))) {
                                        radio.audioCacheService.setItemFlag(uri, false);
                                        needUpdate = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (connected && radio.cacheFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }

                                // If download is queued and online then start it
                                // If state is playing/streaming and not the audio item then stop it
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued entry starts downloading once downloads are allowed,
                                // but only for downloadable non-live items.
                                if (online && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                                        radio.audioCacheService.downloadFile(listItem.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isAudioItem)) {
                                    // A PLAYING or STREAMING mark left on a row that is not the
                                    // service's current track is replaced by STOPPED.
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }

                            // Mirror the playback state of the current item in the cache
                            if (playingThisPlaylist && isAudioItem) {
                                // The current track's cache entry mirrors the service: STREAMING
                                // or PLAYING while playing, PAUSED while paused; a stopped service
                                // leaves the entry as it is.
                                CacheItem.CacheState playState;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                radio.audioCacheService.setItemStatus(uri, playState);
                                needUpdate = true;
                            }
                        }
                    }
                }
                else {
                    // Service is not bound
                    int playlistSize = radio.playlist.size();

                    // Without a service, only the cached flag and DOWNLOADED state are reconciled,
                    // with the same file and connectivity tests as above; the continue statements
                    // skip needUpdate for entries already correct.
                    for (int i = 0; i < playlistSize && !this.isCancelled(); i++) {
                        AudioItem tempItem = radio.playlist.getItem(i);

                        if (tempItem != null) {
                            String uri = tempItem.uri;

                            if (radio.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (connected && radio.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (connected && radio.cacheFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needUpdate = true;
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null) {
                AudioCacheService audioCacheService = radio.audioCacheService;
            }

            // Autoboxed to Boolean for the untyped AsyncTask; onPostExecute unboxes it.
            return needUpdate;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object output) {
            Boolean result = (Boolean) output;

            // A cancelled task never repaints, so a pass cut short by onStop changes no UI.
            if (!this.isCancelled() && result && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    // Tell the UI to repaint itself
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Turns the audio service's local broadcasts into UI updates, ignoring them all unless the
     * service plays this playlist. STATE_CHANGED parses its STATE extra with valueOf, which throws
     * for a null or unknown name.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!audioServiceIsPlayingThisPlaylist()) {
                return;
            }

            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateString)) {
                // Preparing shows the new title and the pause button, stops any pause blink and
                // zeroes the seek bar and time.
                case Preparing: {
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopTimeBlink();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setTimeText("0:00");
                    break;
                }
                case Stopped: {
                    // Stopped zeroes progress and shows the play button. The title is cleared
                    // unless it already shows no_track; a null statusText also leaves it alone.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopTimeBlink();

                    // Clear the title unless it already shows "no track"
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                }
                case Playing: {
                    // updatePlaybackUi restarts the one-second progress loop for the new playback.
                    updatePlaybackUi();

                    // show the pause button, to allow pausing the stream
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    break;
                }
                case Paused: {
                    updatePlayPauseButtons(false);
                    // turn on blinking while paused
                    startTimeBlink();
                    break;
                }
                default: break;
                }

                // Rows are repainted after any state change so per-track indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is shown as text even without a seek bar.
                if (seekBar != null) {
                    int value = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setTimeText(TimeFormatter.format(value));
                }
                else {
                    int value = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(value));
                }
            }
            else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");

                // If text is null or length zero then show no track in status
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                // If we are stopped and the title was cleared, don't set the text
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action))
            {
                // The state receiver handles the new text
            }
            else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Handles the playlist manager's replies. LOADED and EXPANDED swap in the playlist from the
   * manager's static slot, keep the old repeat and shuffle modes, attach it to the service and
   * refresh the list. LOADED also saves it back and refreshes playback UI, NOT_LOADED falls back
   * to expanding, and EXPANDED and an ERROR_EXPANDING status stop the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.zalrabex.music90s.radio.Radio81531.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Preserve these prior settings before the new playlist overwrites them
        boolean isPlayingThisPlaylist = true;
        // && binds tighter than ||: the flag turns false when no service is bound, or when the
        // service has a playlist that differs; a service with a null playlist keeps it true.
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          isPlayingThisPlaylist = false;
        }
        // Every load keeps the current repeat mode; shuffle comes from getShuffleMode.
        RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
        ShuffleMode shuffleMode = getShuffleMode();

        Playlist newList = Radio81531_PlaylistManager.getCurrentPlaylist();
        if (newList != null) {
          playlist = newList;

          // Set the repeat and shuffle after loading any new playlist
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          attachPlaylistToService(playlist);

          refreshPlaylistView();
          // savePlaylist puts this playlist back into the manager's slot before writing it to the
          // JSON file.
          savePlaylist();

          if (isPlayingThisPlaylist) {
            // When the service was playing the old version of this playlist, it is handed the new
            // object explicitly.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updatePlaybackUi();

          // Start blinking the current time text if audio is paused
          if (audioService != null && audioServiceIsPlayingThisPlaylist()
                  && audioService.getState() == AudioService.PlaybackState.Paused) {
            startTimeBlink();
          }
        }
      }
      else if ("com.zalrabex.music90s.radio.Radio81531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved file was usable, so the playlist is rebuilt from resources.
        expandPlaylist();
      }
      else if ("com.zalrabex.music90s.radio.Radio81531.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isPlayingThisPlaylist = true;
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          isPlayingThisPlaylist = false;
        }
        RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
        ShuffleMode shuffleMode = getShuffleMode();

        Playlist newList = Radio81531_PlaylistManager.getCurrentPlaylist();
        if (newList != null) {
          playlist = newList;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          attachPlaylistToService(playlist);

          refreshPlaylistView();

          if (isPlayingThisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // The spinner stops even when no playlist came back.
        stopRefreshSpinner();
      }
      else if ("com.zalrabex.music90s.radio.Radio81531.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // saved
      }
      else if ("com.zalrabex.music90s.radio.Radio81531.PlaylistManager.broadcast.ERROR".equals(action)) {
        // This local shadows the statusText field; it holds the manager's status name, parsed with
        // valueOf.
        String statusText = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
        if (statusText != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);

          switch (status) {
            case ERROR_EXPANDING: {
              stopRefreshSpinner();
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
     * Pause is shown only when playing is true and the service plays this playlist; in every other
     * case play is shown, so exactly one of the two is visible whenever both views exist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
      boolean isCurrentAudio = playing && audioServiceIsPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentAudio) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentAudio) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String text)
    {
        // Stored before the view check so saved state and the receivers see the text even with no
        // title view.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor, then, if the adapter has an item there and a service reference
     * exists, hands the playlist to the service and sends PLAY with the track index.
     * trackTitleView is nulled so the next updatePlaybackUi pulls the new title from the service.
     * Without a binding, the same intent is used to bind, and the connection callback updates the
     * UI.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!audioServiceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Whether the refresh menu item is kept; set when the playlist is expandable and saved in the
     * instance state.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner is requested before the refresh item exists, so onCreateOptionsMenu
     * starts it later.
     */
    private boolean startProgressWhenReady;

    private void startRefreshSpinner()
    {
        // Recording the request first means a call before menu creation still shows the spinner
        // once the menu is built.
        startProgressWhenReady = refreshMenuItem == null;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Also drops a deferred request, so a spinner asked for before the menu existed will not
        // start later.
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to load the JSON file if it is no older than maxAgeMillis; the answer comes
     * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // Load playlist from file or create a new one
        final Intent intent = new Intent("com.zalrabex.music90s.radio.Radio81531.PlaylistManager.action.LOAD", null, Radio81531.this, Radio81531_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio81531_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist()
    {
        final Intent intent = new Intent("com.zalrabex.music90s.radio.Radio81531.PlaylistManager.action.SAVE", null, Radio81531.this, Radio81531_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio81531_playlist.json");
        // The playlist manager service picks up the playlist from here
        Radio81531_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reschedules itself every second while the service plays and stops once it pauses or stops;
     * with a seek bar it posts on the bar, otherwise on the time view. A position of -1 sets
     * progress -1 and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // re-run progress update task in 1 second, so it runs while
                        // progress is changing and stops when paused
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // re-run progress update task in 1 second, so it runs while
                        // progress is changing and stops when paused
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The seek bar is looked up again after onStop cleared it.
     */
    private void resetProgress()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none;
     * refreshPlaylistView or the audio connection consumes it once.
     */
    private int autoPlayTrack = -1;

    /**
     * Whether the track info dialog is showing at the moment.
     */
    boolean showingTrackInfo;


    /**
     * Strings that are going to be placed in the track info dialog.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * Dialog ids for showDialog; they share numbers with request codes but live in a separate
     * namespace.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_STREAM_INFO = 3;
    /**
     * Scroll offset of the description in the track info dialog, saved and restored across
     * recreation.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; non-null means a fetch is pending, and it survives
     * recreation through the saved state.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch, cancelled by the progress dialog's cancel or by onDestroy.
     */
    TrackInfoTask trackInfoTask;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
        // onSaveInstanceState reads its scroll position.
        if (id == DIALOG_TRACK_INFO) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            }

                    ).create();
        } else if (id == DIALOG_STREAM_INFO) {
            // An indeterminate spinner shown while info is fetched. Cancelling it stops the task
            // and removes the dialog, so the next showDialog builds a fresh one; with no task
            // running, cancel leaves everything as is.
            ProgressDialog p = new ProgressDialog(this);
            dialog = p;
            p.setMessage(getString(R.string.getting_track_info));
            p.setIndeterminate(true);
            p.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel (DialogInterface di)
                {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_STREAM_INFO);
                    }
                }});
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // For DIALOG_TRACK_INFO, each optional section (artist, album, year, stream status,
        // description) shows its heading, divider and text when its string is non-empty and hides
        // all three otherwise; an empty title falls back to track_has_no_title. For
        // DIALOG_STREAM_INFO, preparing the dialog is what starts the fetch.
        super.onPrepareDialog(id, dialog);

        if (id == Radio81531.DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) { // restore the saved scroll position
                            // Posted so the scroll runs after layout has measured the new text;
                            // scrolling earlier could be clamped to the old height.
                            scrollView.post(new Runnable(){
                                @Override
                                public final void run ()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }

            }
        }
        else if (id == DIALOG_STREAM_INFO) {
            final AudioItem item = trackInfoItem;

            // Live streams use StreamInfoTask2, asset files use MetadataLoader, and anything else
            // uses StreamInfoTask. They report to the Radio81531$15..$18 helpers.
            if (item != null) {
                // A live stream whose uri differs from lastBadHtml gets a StreamInfoTask2 fetch;
                // one that matches shows the item's data with empty info at once.
                if (item.type.isLiveStream()) {
                    if (hasChangedHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask2 streamTask = new StreamInfoTask2(new Radio81531$15(this, item));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                trackInfoItem = item;
                if (item.isAsset()) {
                    MetadataLoader assetTask = new MetadataLoader(new Radio81531$16(this, item));
                    trackInfoTask = assetTask;
                    try {
                        String path = item.uri;
                        String dir = playlist != null ? playlist.folder : null;
                        if (dir != null && !"".equals(dir)) {
                            // Asset paths are relative to the playlist folder: folder "music" and
                            // uri "a.mp3" open "music/a.mp3"; an empty or missing folder uses the
                            // uri alone.
                            path = dir + "/" + path;
                        }
                        // openFd throws IOException for a missing asset and for one stored
                        // compressed. The catch then clears the task and shows the item's own title
                        // and description.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Radio81531$17(this, item));
                        }
                    }
                    return;
                }
                // Any other item goes through StreamInfoTask with the same completion helper type
                // used for assets.
                StreamInfoTask remoteTask = new StreamInfoTask(new Radio81531$16(this, item));
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
            }
            else {
                // With no item, the progress dialog is removed at once so it does not spin on, and a
                // toast is shown.
                if (mainHandler != null) {
                    mainHandler.post(new Radio81531$18(this));
                }
            }
        }
    }

    /**
     * Toggled on every blink tick, so the time view alternates between visible and invisible.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Each time the controller runs this runnable, the time view changes visibility; nothing
     * happens before the view has been found.
     */
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }});

    private void startTimeBlink()
    {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    private void stopTimeBlink()
    {
        // Stopping forces the time visible so it is not left hidden mid-blink; before the time
        // view is found, the blinker is not stopped.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            // force time to visible
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The preference is read on every start so changes made elsewhere apply when the activity
        // returns.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Binding starts here unless already bound or pending; BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so every start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.Radio81531.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zalrabex.music90s.radio.Radio81531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zalrabex.music90s.radio.Radio81531.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zalrabex.music90s.radio.Radio81531.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zalrabex.music90s.radio.Radio81531.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Assigned in onCreate, before onStart registers receivers with it.
     */
    private LocalBroadcastManager localBroadcastManager;

  /**
   * First step of the set-as-sound flow when system-settings write access is missing. The request
   * is stored, and on OK the system write-settings screen for this package opens with
   * REQUEST_WRITE_SETTINGS_PERMISSION. onActivityResult then rechecks access and continues to the
   * storage step.
   */
  private void requestWriteSettingsPermission(int ringtoneType, int itemIndex)
  {
    pendingRingtoneType = ringtoneType;
    pendingItemIndex = itemIndex;
    // Explain why the permission is needed
    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              // Request the permission
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
              startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              // Cancelled
              pendingRingtoneType = -1;
              pendingItemIndex = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          pendingRingtoneType = -1;
          pendingItemIndex = -1;
        }
      });
  }

  /**
   * Before Android M, settings writes need no separate grant, so the result stays true.
   */
  private boolean canWriteSettings()
    {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private boolean isTelephonyAvailable()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as available; only PHONE_TYPE_NONE disables the
        // ringtone option.
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    private static boolean isExternalStorageMounted()
    {
        String cardState = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount returns false.
        if (Environment.MEDIA_MOUNTED.equals(cardState)) {
            return true;
        }
        return false;
    }

  /**
   * Checks in order: external storage mounted, a playlist loaded, a valid index with an item, not
   * a live stream, and telephony present when the type is a ringtone. The first failed check shows
   * its toast; otherwise SetRingtoneService is started with the item, the playlist folder and the
   * RingtoneManager type.
   */
  private void setAsRingtone(int itemIndex, int ringtoneType)
    {
        if (isExternalStorageMounted()) {
            // Check that a playlist has been set!
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String errorMessage = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    else if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtonetype)
    {
        int resId;
        switch (ringtonetype) {
        case RingtoneManager.TYPE_RINGTONE: {
            resId = R.string.ringtone;
            break;
        }
        case RingtoneManager.TYPE_NOTIFICATION: {
            resId = R.string.notification_sound;
            break;
        }
        case RingtoneManager.TYPE_ALARM: {
            resId = R.string.alarm_sound;
            break;
        }
        default: {
            // Callers pass one of the three RingtoneManager constants; any other value throws
            // IllegalArgumentException.
            throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtonetype)));
        }
        }
        return getString(resId);
    }

    /**
     * One day; saved playlists older than this are not reused on start or restart, except that
     * onCreate passes 0 while track info is showing.
     */
    private static final long MAX_AGE_MILLISECONDS = DateUtils.DAY_IN_MILLIS;

    @Override
    public void onStop()
    {
        super.onStop();

        // Saving is skipped while the manager is still saving or expanding.
        if (playlistExpandable && !Radio81531_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both binding flags are reset after unbinding so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            bindRequested = false;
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

        // View references are dropped so they are looked up again; a null trackTitleView also
        // makes updatePlaybackUi refresh the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears any deferred start, since the menu may be rebuilt.
        stopRefreshSpinner();
    }

  @Override
  public void onClick(View view)
  {
    // Play restarts at the playlist's current index, or 0 with no playlist. Previous and next go
    // to the service when it plays this playlist; otherwise they only move the local cursor and
    // repaint the rows. The shuffle and repeat indicators cycle their modes with a toast.
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
          startService(intent);
          getRadioEventName();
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
        if (audioServiceIsPlayingThisPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else {
          if (playlist != null) {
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
      }
      else if (id == R.id.next) {
        if (audioServiceIsPlayingThisPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.indicator_shuffle) {
        if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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
          default:
            break;
        }
      }
    }
  }

    /**
     * Builds the controls and list, restores saved dialog and refresh state, then picks how to get
     * a playlist. If the manager is idle, an expandable playlist is loaded from file and any other
     * is built from resources and shown at once. If it is busy, its pending broadcast delivers the
     * playlist. Volume stream, ad, display rotation and colors are set last.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        // This local shadows the field; besides the saved flag it turns true when an unfinished
        // fetch item is restored, and it feeds the max-age choice below.
        boolean showingTrackInfo = false;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio81531_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is swapped for the radio control layout before the buttons are looked up by
            // id.
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID keeps the id from the inflated layout on the new view.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize lets the RecyclerView skip relayout of its own size when the adapter
        // contents change.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only an unset station id is replaced with the default.
        if (stationId == -1)
            stationId = StationNames.getDefaultIndex(this);
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh launch, so recreating the activity does not start
        // the track again.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnLoad = false;

        // When a load or expansion is already running, its broadcast will deliver the playlist, so
        // starting another is skipped.
        boolean needFullLoad = !Radio81531_PlaylistManager.isLoadingOrExpanding(this);

        if (needFullLoad) {
            // The track type and file arrays decide whether the playlist needs the manager to
            // expand it.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio81531_track_types, R.array.Radio81531_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the saved playlist if it is not older than a day; while track info is
                // being shown the saved playlist is loaded regardless of its age
                long maxAgeMilliseconds = this.showingTrackInfo || showingTrackInfo
                        ? 0 : MAX_AGE_MILLISECONDS;
                loadPlaylist(maxAgeMilliseconds);
            }
            else {
                // A playlist that needs no expanding is built in place and shown without the
                // manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.path = "Radio81531" + "/" +  "radio_playlist_406541_432666_81531";
                builder = builder.addTracks(this,
                        R.array.Radio81531_track_files,
                        R.array.Radio81531_track_titles,
                        R.array.Radio81531_track_descriptions,
                        R.array.Radio81531_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                refreshPlaylistView();
            }
        }
        else {
            // Flags are recomputed only on a fresh launch; after recreation they came from the
            // saved bundle.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio81531_track_types, R.array.Radio81531_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio81531_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyColorScheme take the text color from the toolbar theme.
        applyColorScheme(-1); // use the theme color

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

}
