/*
 * Runs a radio playlist screen whose playback lives in a bound audio service. The buttons and the
 * context menu send play, pause, stop, previous and next intents to that service, and its local
 * broadcasts update the title, time text, seek bar and play/pause buttons. The list is either
 * built straight from resource arrays or loaded from, and expanded into, a JSON file by a playlist
 * manager service that replies through broadcasts. The playlist field is shared with both services
 * and may be replaced by the service's copy or the manager's copy. Binding and receiver
 * registration happen in onStart and are undone in onStop.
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
 * The activity is its own click listener for the transport buttons. It is also passed to the
 * PlaylistAdapter as both the track-click listener and the context-menu listener, so row taps
 * arrive in onTrackClick and row menus in onCreateTrackContextMenu.
 */
public class Radio77476 extends AndromoActivity implements View.OnClickListener,
                                                            PlaylistAdapter.TrackClickListener,
                                                            PlaylistAdapter.ContextMenuListener {
   private static boolean debugEnabled = true;
   /**
    * One helper instance is shared by every instance of this activity; isParentReachable asks it
    * whether a parent screen can be reached.
    */
   private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

   /**
    * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved and
    * restored with the instance state, and it is compared with the "no track" string to decide
    * whether a stop should blank the title.
    */
   private String statusText;
   /**
    * Set only by onToolbarSwatchReady when a swatch colour other than -1 arrives, and used as the
    * background of the music controls layout.
    */
   private int toolbarSwatchColor;

   /**
    * Filled in by the service connection and cleared only in onDestroy, so code that uses it
    * checks for null rather than relying on audioServiceBound.
    */
   private AudioService audioService;
   private AudioCacheService audioCacheService;
   /**
    * True from onServiceConnected until onStop unbinds or the service disconnects; onStop unbinds
    * only while it is true.
    */
   private boolean audioServiceBound = false;
   private boolean audioCacheBound;
   /**
    * Set before bindService so that repeated onStart calls do not bind a second time while a
    * connection is still pending; onStop resets it together with the bound flag.
    */
   private boolean audioServiceBinding = false;

   /**
    * Delivers the app-local broadcasts from the audio, ringtone and playlist manager services to
    * the three receivers below.
    */
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Each receiver field is non-null while its receiver is registered: onStart creates and
    * registers it when the field is null, and onStop unregisters it and sets the field back to
    * null.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   /**
    * A running cache reconciliation task, cancelled and dropped in onStop.
    */
   private PlaylistCacheSyncTask cacheSyncTask;

   /**
    * Content view of the track info dialog, inflated when that dialog is created; onPrepareDialog
    * fills it and onSaveInstanceState reads its scroll offset.
    */
   private View trackInfoView;
   /**
    * Text shown by the track info dialog. setTrackInfo sets it, and it is carried across
    * recreation in the saved bundle so the dialog can be prepared again without refetching; a null
    * or empty value hides that section.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being fetched. It must be set before showDialog(3), whose prepare step
    * reads it, and it is cleared when the fetch finishes or the progress dialog is cancelled. When
    * it is saved as a parcelable, the restored activity is marked as restoring track info.
    */
   AudioItem pendingTrackItem;
   /**
    * The async loader started for the pending item; it is cancelled when the progress dialog is
    * cancelled or the activity is destroyed.
    */
   TrackInfoTask trackInfoTask;
   /**
    * A live stream whose URI equals this value skips the metadata fetch and shows the dialog with
    * empty metadata instead. It is declared volatile, so a write on one thread is seen by reads on
    * others.
    */
   volatile String lastBadHtml;
   /**
    * True while the track info dialog is meant to be on screen. The dialog's OK and cancel
    * handlers clear it, and onPrepareDialog fills the dialog only while it is set.
    */
   boolean showingTrackInfo;

   /**
    * True when the tracks come from the playlist manager service rather than straight from
    * resource arrays; it decides whether onRestart reloads the playlist file and onStop saves it.
    */
   private boolean playlistExpandable;
   /**
    * When set, track 0 is played once both the playlist and the service are available, in
    * onServiceConnected or refreshList, and the flag is then cleared.
    */
   private boolean autoPlayPending;

   /**
    * Set when the framework asks for a non-configuration instance, and cleared in onPause.
    */
   private boolean retained;

   /**
    * refreshList installs the adapter here, and many handlers call notifyDataSetChanged on it to
    * redraw the state of each row.
    */
   protected RecyclerView recyclerView;
   /**
    * Also used to record the first fully visible row across pauses and to restore it.
    */
   protected LinearLayoutManager layoutManager;

   /**
    * The menu's refresh item, or null while the menu is not built or has no refresh entry;
    * showRefreshAction and hideRefreshAction expand or collapse its action view.
    */
   private MenuItem refreshMenuItem;
   /**
    * Remembers a request to show refresh progress made before the menu existed, so
    * onCreateOptionsMenu can replay it; it is also saved with the instance state.
    */
   private boolean startProgressWhenReady;
   /**
    * Whether the refresh item is kept in the options menu; it is set for expandable playlists.
    */
   private boolean needRefreshAction;

   /**
    * The list this screen shows. It may be swapped for the service's own instance when both
    * describe the same list, or for the list the playlist manager loaded, so a reference held
    * elsewhere can be stale.
    */
   private Playlist playlist;
   /**
    * Only cleared here, when the cache service disconnects.
    */
   private PendingLoader audioCacheRef;


   /**
    * Index of the station whose name serves as the fallback share text; it stays -1 until onCreate
    * picks the default.
    */
   int stationId = -1;
   /**
    * The ringtone action (1 ringtone, 2 notification, 3 alarm) and the track index that are
    * waiting on a permission; -1 in both means nothing is pending. Both are set before a request
    * and reset once the result or a refusal arrives.
    */
   private int pendingPermissionType = -1;
   private int pendingPermissionTrack = -1;
   /**
    * Reloaded from the podcast preferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * View references looked up lazily; onStop drops the title view and the seek bar so the next
    * use finds them again.
    */
   private SeekBar seekBar;
   private TextView timeCurrentView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   /**
    * One toast reused by showToast, so a new message replaces the text of the previous one instead
    * of queueing another toast.
    */
   private Toast toast = null;

   /**
    * Fallback tint values, used until applyToolbarColor reads the toolbar theme or a swatch
    * colour.
    */
   private int toolbarTextColor = 0xDFFFFFFF;
   private int toolbarAccentColor = 0xDFFFFFFF;

   /**
    * Each switch gates both adding its context menu entry and acting on that entry in
    * onContextItemSelected.
    */
   private boolean showRingtoneMenu = false;
   private boolean showNotificationMenu = false;
   private boolean showAlarmMenu = false;
   private boolean showShareMenu = true;
   private boolean showShareAction = true;
   /**
    * The visibility the time text gets on the next blink tick; it is flipped on every tick.
    */
   private boolean timeBlinkOn = false;

   /**
    * Created while the activity is constructed on the main thread, so runnables posted through it
    * run on the UI thread whichever thread posts them.
    */
   private final Handler uiHandler = new Handler();
   /**
    * Display rotation recorded in onCreate.
    */
   private int lastRotation = -1;
   /**
    * Track to play on launch, read from the "AutoPlayTrack" extra of a fresh start; -1 means none.
    * It takes precedence over autoPlayPending and is reset to -1 once used.
    */
   private int autoPlayTrackIndex = -1;
   // ========================================================================

   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected( ComponentName name, IBinder serviceBinder ) {
         // The binder is cast to ServiceBinder; the reference it holds can yield null, which the
         // checks below allow for.
         audioService = (AudioService) ( (ServiceBinder) serviceBinder ).serviceReference.get();
         audioServiceBound = true;
         // Refreshes the controls first, so the title, time and buttons match the service before
         // the playlist is attached.
         updatePlaybackUi();

         // Reattaching to a service that is paused on this list restarts the blinking time text,
         // as the Paused broadcast would have done while the screen was away.
         if ( audioService != null && isPlayingPlaylist() ) {
            if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
               if ( blinkController != null ) {
                  blinkController.start();
               }
            }
         }

         // Attach our playlist to the service, or adopt the service's playlist if it matches ours.
         if ( playlist != null && audioService != null ) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            // A missing or empty service list takes ours. A service list that isSameAs ours is
            // adopted instead, so the activity and the service share one object and index changes
            // made on either side are seen by both. Any other list is left playing untouched.
            if ( servicePlaylist == null || servicePlaylist.size() == 0 ) {
               audioService.setPlaylist( playlist );
               audioService.playerType = 3;
               audioService.setAutoPlay( false );
            } else {
               if ( playlist.isSameAs( servicePlaylist ) ) {
                  playlist = servicePlaylist;
                  audioService.playerType = 3;
                  audioService.setAutoPlay( false );

                  // The adapter bound to the RecyclerView has to show the adopted playlist.
                  final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if ( adapter != null ) {
                     adapter.setPlaylist( servicePlaylist );
                  }
               }
            }

            // The launch index takes precedence over autoPlayPending, and both are cleared so a
            // later reconnect does not start playback again. This runs only when both the playlist
            // and the service exist; if the list is not there yet, refreshList can act on the
            // request once it arrives.
            if ( autoPlayTrackIndex >= 0 ) {
               playTrack( autoPlayTrackIndex );
               autoPlayTrackIndex = -1;
               autoPlayPending = false;
            } else if ( autoPlayPending ) {
               playTrack( 0 );
               autoPlayPending = false;
            }
         }
      }

      @Override
      public void onServiceDisconnected( ComponentName name ) {
         // Only the bound flag drops here; the audioService reference stays set until onDestroy.
         audioServiceBound = false;
      }


   };

   // ========================================================================

   private ServiceConnection audioCacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected( ComponentName name, IBinder serviceBinder ) {
         audioCacheService = (AudioCacheService) ( (ServiceBinder) serviceBinder ).serviceReference.get();
         audioCacheBound = true;

         // Right after connecting, the cache service is pointed at its working data file and asked
         // to preload this screen's cache file.
         audioCacheService.setCurrentFile( "audio_cache.dat" );
         audioCacheService.preload( "Radio77476_cache.dat" );
      }

      @Override
      public void onServiceDisconnected( ComponentName name ) {
         audioCacheBound = false;
         // Clears the bound flag and the pending loader reference; the audioCacheService field
         // itself stays set.
         audioCacheRef = null;
      }
   };

   // ========================================================================

   private BlinkController blinkController = new BlinkController( new Runnable() {
      // The runnable shows or hides the time text on each tick, which makes it blink while paused.
      // Paused broadcasts start the controller, and the Playing, Stopped and Preparing broadcasts
      // stop it and make the text visible again.
      @Override
      public void run() {
         if ( timeCurrentView != null ) {
            timeCurrentView.setVisibility( timeBlinkOn ? View.VISIBLE : View.INVISIBLE );
            timeBlinkOn = !timeBlinkOn;
         }
      }
   } );

   // ========================================================================

   private Runnable progressUpdater = new Runnable() {
      // Polls the service position once a second while playing. Each run reposts itself only while
      // isPlaying() is true, so polling ends by itself after a pause or a stop. A position of -1
      // means none is known and shows "0:00". With a seek bar the repost goes through the seek
      // bar, otherwise through the time view.
      @Override
      public void run() {
         if ( audioService != null ) {
            if ( seekBar != null ) {
               int position = audioService.getPosition();
               if ( position != -1 ) {
                  seekBar.setProgress( position );
                  setTimeText( TimeFormatter.format( position ) );
               } else {
                  seekBar.setProgress( position );
                  setTimeText( "0:00" );
               }
               if ( audioService.isPlaying() ) {
                  seekBar.postDelayed( this, 1000 );
               }
            } else {
               int position = audioService.getPosition();
               if ( position != -1 ) {
                  setTimeText( TimeFormatter.format( position ) );
               } else {
                  setTimeText( "0:00" );
               }
               if ( audioService.isPlaying() ) {
                  timeCurrentView.postDelayed( this, 1000 );
               }
            }
         }
      }
   };

   // ========================================================================
   // onClick
   // ========================================================================

   @Override
   public void onClick( View view ) {

      // Dispatches on the view id; a null view does nothing.
      if ( view != null ) {
         int viewId = view.getId();

         // Play hands this playlist to the service before sending the play intent, so the service
         // starts this list rather than whatever it held. It starts at the list's current index,
         // or at 0 when there is no list.
         if ( viewId == R.id.play ) {
            if ( audioService != null ) {
               audioService.setPlaylist( playlist );
               audioService.playerType = 3;
               // The intent targets the service's own class with its play action; startService
               // delivers the command even though the activity is already bound.
               Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
               intent.putExtra( "com.zalrabex.music90s.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
               intent.putExtra( "com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3 );
               startService( intent );

               getEventKey();
               getActivityTitleForAnalytics();
            }
         } else if ( viewId == R.id.pause ) {
            if ( audioService != null ) {
               Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
               startService( intent );
            }
         } else if ( viewId == R.id.stop ) {
            if ( audioService != null ) {
               Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
               startService( intent );
            }
         } else if ( viewId == R.id.prev ) {
            // When the service is playing this list, stepping back is left to the service.
            // Otherwise only the list's cursor moves and the rows are redrawn to show the new
            // current track; nothing starts playing.
            if ( isPlayingPlaylist() ) {
               Intent intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
               startService( intent );
            } else {
               if ( playlist != null ) {
                  playlist.previous();

                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if ( adapter != null ) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
               }
            }
         } else if ( viewId == R.id.next ) {
            // Same split as for previous: the service advances when it plays this list, otherwise
            // only the local cursor moves, with MANUAL as the reason.
            if ( isPlayingPlaylist() ) {
               Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
               startService( intent );
            } else {
               if ( playlist != null ) {
                  playlist.next( Playlist.AdvanceReason.MANUAL );

                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if ( adapter != null ) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
               }
            }
		 } else if ( viewId == R.id.indicator_shuffle ) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE. The new mode goes to both playlists
			// and to the preferences, and a toast confirms it.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
			  setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
			  setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		 } else if ( viewId == R.id.indicator_repeat ) {
			// Each tap steps the repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
			// with a toast naming the new mode.
			Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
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
   // ========================================================================
   // Activity lifecycle event handlers.
   // ========================================================================

	  @Override
	  public Object onRetainCustomNonConfigurationInstance() {
		  // Records that the framework is keeping a non-configuration instance; onPause clears the
		  // flag again.
		  retained = true;
		  return super.onRetainCustomNonConfigurationInstance();
	  }

   @Override
   public void onCreate( Bundle savedInstanceState ) {
      super.onCreate( savedInstanceState );

      // The same manager instance registers and unregisters the receivers in onStart and onStop.
      localBroadcastManager = LocalBroadcastManager.getInstance( this );

      setToolbarTitle( R.string.Radio77476_activity_title );

      // ViewStub defers inflating the controls layout until it is needed.
      final ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
      if ( stub != null ) {
         stub.setLayoutResource( R.layout.radio_controls );
         // NO_ID leaves the inflated root with the id from its own layout rather than giving it
         // the stub's id.
         stub.setInflatedId( View.NO_ID );
         View v = stub.inflate();

         if ( v == null ) {
            stub.setVisibility( View.GONE );
         }
      }

      // The buttons are looked up after inflation, so ids from the inflated controls layout can
      // resolve; a button that is not found is simply left without a listener.
      if ( playButton == null ) {
         playButton = (ImageButton) findViewById( R.id.play );
      }
      if ( playButton != null ) {
         playButton.setOnClickListener( this );
      }

      if ( pauseButton == null ) {
         pauseButton = (ImageButton) findViewById( R.id.pause );
      }
      if ( pauseButton != null ) {
         pauseButton.setOnClickListener( this );
      }

      if ( stopButton == null ) {
         stopButton = (ImageButton) findViewById( R.id.stop );
      }
      if ( stopButton != null ) {
         stopButton.setOnClickListener( this );
      }

      recyclerView = (RecyclerView) findViewById( R.id.recycler );
      // If the layout of list items is fixed, both in width and height,
      // we can set this to optimize the display.
      recyclerView.setHasFixedSize( true );

      // Create LayoutManager and assign to the RecyclerView.
      layoutManager = new LinearLayoutManager( this );
      recyclerView.setLayoutManager( layoutManager );

      // The default station is picked once; a value that is already set is kept.
      if ( stationId == -1 ) {
         stationId = StationNames.getDefaultIndex( this );
      }

      // Becomes true when the saved state shows that the info dialog was open or that a fetch was
      // pending; a maximum age of 0 is then passed when loading the playlist.
      boolean restoringTrackInfo;
      if ( savedInstanceState != null ) {
         showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
         restoringTrackInfo = showingTrackInfo;
         // Restores the stream URI that isNewBadHtml compares against.
         lastBadHtml = savedInstanceState.getString( "LastBad7Html" );

         // A saved pending item means the progress dialog was up, so the fetch counts as being
         // restored.
         pendingTrackItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
         if ( pendingTrackItem != null ) {
            restoringTrackInfo = true;
         }

         trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
         trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
         trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
         trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
         trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
         trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
         trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

         // Shows the saved status text before the service is bound again.
         statusText = savedInstanceState.getString( "StatusText" );
         if ( statusText != null ) {
            setTrackTitle( statusText );
         }

         // Restoring these flags lets onCreateOptionsMenu rebuild the refresh item and its
         // progress state as they were.
         startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
         needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
         playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
      } else {
         restoringTrackInfo = false;
      }

      final Intent launchingIntent = getIntent();
      // Autoplay is read only on a fresh start, never from a recreated instance, so a rotation
      // does not restart a track.
      if ( launchingIntent != null && savedInstanceState == null ) {
         autoPlayTrackIndex = launchingIntent.getIntExtra( "AutoPlayTrack", -1 );
         launchingIntent.getBooleanExtra( "fromNotification", false );
      }

      autoPlayPending = false;

      // When the manager is idle, an expandable list is loaded asynchronously from the saved JSON
      // file, and the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. A
      // fixed list is built here from the resource arrays and shown at once.
      if ( !Radio77476_PlaylistManager.isLoadingOrExpanding( this ) ) {
         playlistExpandable = Playlist.isExpandable( this, R.array.Radio77476_track_types, R.array.Radio77476_track_files );
         if ( playlistExpandable ) {
            needRefreshAction = true;

            // A saved playlist up to a day old is reused unless track info is being restored.
            long maxAgeMillis = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;

            // The day limit is 24 × 60 × 60 × 1000 = 86400000 ms; otherwise 0 is passed.
            loadPlaylist( maxAgeMillis );
         } else {
            // addTracks returns the builder used for the rest of the setup.
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
            builder.path = "Radio77476/radio_playlist_406541_432666_77476";
            Playlist.PlaylistExpander trackBuilder = builder.addTracks( this,
                                                       R.array.Radio77476_track_files,
                                                       R.array.Radio77476_track_titles,
                                                       R.array.Radio77476_track_descriptions,
                                                       R.array.Radio77476_track_types
                                               );
            trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            // On a fresh instance both playlist and audioService are still null here, so
            // getShuffleMode falls through to SEQUENTIAL.
            trackBuilder.shuffleMode = getShuffleMode();
            trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
            trackBuilder.ownerClassName = getClass().getName();
            playlist = trackBuilder.build();

            // Creates the adapter for the new list and restores the saved scroll position.
            refreshList();
         }
      } else {
         // While the manager is already loading or expanding, no second request is sent; its
         // broadcast will deliver the list. Expandability is recomputed only on a fresh start,
         // because the saved state already holds it.
         if ( savedInstanceState == null ) {
            playlistExpandable = Playlist.isExpandable( this, R.array.Radio77476_track_types, R.array.Radio77476_track_files );
            needRefreshAction = playlistExpandable;
         }

         final boolean isExpanding = Radio77476_PlaylistManager.isExpanding( this );
         // An expansion in progress shows the refresh progress, or records the request if the menu
         // is not built yet.
         if ( isExpanding ) {
            showRefreshAction();
         }
      }

      // Volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream( AudioManager.STREAM_MUSIC );
      AdManager.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

      final WindowManager windowMgr = (WindowManager) getSystemService( Context.WINDOW_SERVICE );
      final Display display = windowMgr.getDefaultDisplay();
      if ( display != null ) {
         lastRotation = display.getRotation();
      }

      // -1 asks applyToolbarColor to take the text colour from the toolbar theme.
      applyToolbarColor( -1 );
   }

   // ========================================================================

   @Override
   public boolean onCreateOptionsMenu( Menu menu ) {

      MenuInflater inflater = getMenuInflater();
      inflater.inflate( R.menu.radio_list_options_menu, menu );

      // With sharing enabled, the share item is pinned to the toolbar with the share icon;
      // otherwise it is removed from the menu.
      if ( showShareAction ) {
         final MenuItem shareMenuItem = menu.findItem( R.id.share );
         if ( shareMenuItem != null ) {
            shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

            if ( shareMenuItem != null ) {
               int id = R.drawable.ic_share_black_24dp;
               shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
               shareMenuItem.setIcon( id );
            }
         }
      } else {
         menu.removeItem( R.id.share );
      }

      // The refresh item is kept only when needRefreshAction is set. A progress request made
      // before the menu existed is replayed now that the item can be expanded.
      if ( needRefreshAction ) {
         refreshMenuItem = menu.findItem( R.id.refresh );
         if ( startProgressWhenReady ) {
            showRefreshAction();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem( R.id.refresh );
      }

      return super.onCreateOptionsMenu( inflater, menu, false );
   }

   // ========================================================================

   @Override
   public boolean onOptionsItemSelected( MenuItem item ) {

      boolean handled = false;

      switch ( item.getItemId() ) {
         // Refresh saves the scroll position first, because expansion replaces the list and
         // refreshList then restores the saved row.
         case R.id.refresh: {
            saveListPosition();
            expandPlaylist();

            getEventKey();
            getActivityTitleForAnalytics();

            handled = true;
            break;
         }

         // The current track is not located here; the entry only shows a toast.
         case R.id.goto_current_track: {
            Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
            handled = true;
            break;
         }

		 // The repeat entries need a list; without one they stay unhandled and are passed to the
		 // base class.
		 case R.id.repeat_mode_off: {
			if ( playlist != null ) {
			  setRepeatMode( Playlist.RepeatMode.OFF, null );
			  handled = true;
			}
			break;
		 }

		 case R.id.repeat_mode_all: {
			if ( playlist != null ) {
			  setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
			  handled = true;
			}
			break;
		 }

		 case R.id.repeat_mode_single: {
			if ( playlist != null ) {
			  setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
			  handled = true;
			}
			break;
		 }

		 // The shuffle entries do not set handled, so after the mode changes the item is also
		 // passed to the base class.
		 case R.id.shuffle_mode_on: {
			setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
			break;
		 }

		 case R.id.shuffle_mode_off: {
			setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
			break;
		 }

         // Stop sends the stop action when a service is known, and it counts as handled either
         // way.
         case R.id.stop: {
            if ( audioService != null ) {
               Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
               startService( intent );
            }
            handled = true;
            break;
         }

         // With an active service, the share text is the listening-to string around the
         // now-playing text, skipped when that text is empty or equals the "no track" string,
         // followed by the URI for a remote item. Without an active service it describes the
         // list's current item, and an empty result falls back to the station name. Example:
         // now-playing "Song A" on a remote item gives the listening-to text for "Song A", a
         // space, then the item's URI.
         case R.id.share:  {
            String text = "";

            if ( audioService != null && audioService.isActive() ) {
               final String trackTitle = audioService.getNowPlayingText();
               if ( trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals( getString( R.string.no_track ) ) ) {
                  text = getString( R.string.listening_to, trackTitle );
               }

               final AudioItem currentItem = audioService.getCurrentItem();
               if ( currentItem != null && currentItem.isRemote() ) {
                  if ( text.length() > 0 ) {
                     text += " ";
                  }
                  text += currentItem.uri;
               }
            } else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
               final AudioItem currentItem = playlist.getCurrentItem();
               text = listeningToText( currentItem );
            }

            if ( text.length() == 0 ) {
               text = getString( R.string.listening_to, StationNames.getName( this, stationId ) );
            }

            Intent intent = new Intent( Intent.ACTION_SEND );
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity( intent );

            handled = true;
            break;
         }

         default:
            break;
      }

      return handled || super.onOptionsItemSelected( item );
   }

   // ========================================================================

   @Override
   public void onPause() {
      super.onPause();
      // The scroll position, the player state and the current track are written on every pause, so
      // the next refreshList can restore the row.
      saveListPosition();
      retained = false;
   }

   // ========================================================================

   @Override
   public void onResume() {
      super.onResume();

   }

   // ========================================================================

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   // ========================================================================

   @Override
   protected void onRestart() {
      super.onRestart();

      // Coming back from a stop, an expandable list is brought up to date: a manager status of
      // EXPANDED reruns the expansion, and SAVED reloads the file if it is at most a day old.
      if ( playlistExpandable ) {
         AdManager.refresh();
         final PlaylistStatus status = Radio77476_PlaylistManager.getStatus( this );
         if ( status == PlaylistStatus.EXPANDED ) {
            expandPlaylist();
            return;
         }
         if ( status == PlaylistStatus.SAVED ) {
            loadPlaylist( 86400000L );
         }
      }
   }

   // ========================================================================

   @Override
   protected void onRestoreInstanceState( Bundle savedInstanceState ) {
      super.onRestoreInstanceState( savedInstanceState );
   }

   // ========================================================================

   @Override
   protected void onPrepareDialog( int id, Dialog dialog ) {
      super.onPrepareDialog( id, dialog );

      // Managed dialogs are created once per id and prepared on each show, so filling the views
      // here keeps them current for every item.
      switch ( id ) {
         case 2:
            // Each section's heading, divider and text are hidden together when the value is null
            // or empty, and shown with the text otherwise; the title falls back to the "no title"
            // string.
            if ( showingTrackInfo && trackInfoView != null ) {
               TextView titleView = (TextView) trackInfoView.findViewById( R.id.title_text );
               if ( titleView != null ) {
                  final String titleText = trackInfoTitle != null && trackInfoTitle .length() > 0
                        ? trackInfoTitle
                        : getString( R.string.track_has_no_title );
                  titleView.setText( titleText );
               }

               View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
               View artistLine = trackInfoView.findViewById( R.id.artist_line );
               TextView artistView = (TextView) trackInfoView.findViewById( R.id.artist_text );
               if ( trackInfoArtist == null || trackInfoArtist.length() <= 0 ) {
                  if ( artistHeading != null ) {
                     artistHeading.setVisibility( View.GONE );
                  }
                  if ( artistLine != null ) {
                     artistLine.setVisibility( View.GONE );
                  }
                  if ( artistView != null ) {
                     artistView.setVisibility( View.GONE );
                  }
               } else {
                  if ( artistHeading != null ) {
                     artistHeading.setVisibility( View.VISIBLE );
                  }
                  if ( artistLine != null ) {
                     artistLine.setVisibility( View.VISIBLE );
                  }
                  if ( artistView != null ) {
                     artistView.setText( trackInfoArtist );
                     artistView.setVisibility( View.VISIBLE );
                  }
               }

               View albumHeading = trackInfoView.findViewById( R.id.album_heading );
               View albumLine = trackInfoView.findViewById( R.id.album_line );
               TextView albumView = (TextView) trackInfoView.findViewById( R.id.album_text );
               if ( trackInfoAlbum == null || trackInfoAlbum.length() <= 0 ) {
                  if ( albumHeading != null ) {
                     albumHeading.setVisibility( View.GONE );
                  }
                  if ( albumLine != null ) {
                     albumLine.setVisibility( View.GONE );
                  }
                  if ( albumView != null ) {
                     albumView.setVisibility( View.GONE );
                  }
               } else {
                  if ( albumHeading != null ) {
                     albumHeading.setVisibility( View.VISIBLE );
                  }
                  if ( albumLine != null ) {
                     albumLine.setVisibility( View.VISIBLE );
                  }
                  if ( albumView != null ) {
                     albumView.setText( trackInfoAlbum );
                     albumView.setVisibility( View.VISIBLE );
                  }
               }

               View yearHeading = trackInfoView.findViewById( R.id.year_heading );
               View yearLine = trackInfoView.findViewById( R.id.year_line );
               TextView yearView = (TextView) trackInfoView.findViewById( R.id.year_text );
               if ( trackInfoYear == null || trackInfoYear.length() <= 0 ) {
                  if ( yearHeading != null ) {
                     yearHeading.setVisibility( View.GONE );
                  }
                  if ( yearLine != null ) {
                     yearLine.setVisibility( View.GONE );
                  }
                  if ( yearView != null ) {
                     yearView.setVisibility( View.GONE );
                  }
               } else {
                  if ( yearHeading != null ) {
                     yearHeading.setVisibility( View.VISIBLE );
                  }
                  if ( yearLine != null ) {
                     yearLine.setVisibility( View.VISIBLE );
                  }
                  if ( yearView != null ) {
                     yearView.setText( trackInfoYear );
                     yearView.setVisibility( View.VISIBLE );
                  }
               }

               View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
               View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
               TextView shoutcastView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
               if ( trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0 ) {
                  if ( shoutcastHeading != null ) {
                     shoutcastHeading.setVisibility( View.GONE );
                  }
                  if ( shoutcastLine != null ) {
                     shoutcastLine.setVisibility( View.GONE );
                  }
                  if ( shoutcastView != null ) {
                     shoutcastView.setVisibility( View.GONE );
                  }
               } else {
                  if ( shoutcastHeading != null ) {
                     shoutcastHeading.setVisibility( View.VISIBLE );
                  }
                  if ( shoutcastLine != null ) {
                     shoutcastLine.setVisibility( View.VISIBLE );
                  }
                  if ( shoutcastView != null ) {
                     shoutcastView.setText( trackInfoShoutcast );
                     shoutcastView.setVisibility( View.VISIBLE );
                  }
               }

               View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
               View descriptionLine = trackInfoView.findViewById( R.id.description_line );
               TextView descriptionView = (TextView) trackInfoView.findViewById( R.id.description_text );
               if ( trackInfoDescription == null || trackInfoDescription.length() <= 0 ) {
                  if ( descriptionHeading != null ) {
                     descriptionHeading.setVisibility( View.GONE );
                  }
                  if ( descriptionLine != null ) {
                     descriptionLine.setVisibility( View.GONE );
                  }
                  if ( descriptionView != null ) {
                     descriptionView.setVisibility( View.GONE );
                  }
               } else {
                  if ( descriptionHeading != null ) {
                     descriptionHeading.setVisibility( View.VISIBLE );
                  }
                  if ( descriptionLine != null ) {
                     descriptionLine.setVisibility( View.VISIBLE );
                  }
                  if ( descriptionView != null ) {
                     descriptionView.setText( trackInfoDescription );
                     descriptionView.setVisibility( View.VISIBLE );

                     // Posting the scroll lets the restored offset apply after the new text has
                     // been laid out, when the scroll range is known.
                     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                     if ( scrollView != null ) {
                        scrollView.post( new Runnable() {
                           @Override
                           public void run() {
                              scrollView.scrollTo( 0, trackInfoScrollY );
                           }
                        } );
                     }
                  }
               }
            }
            break;

         // Showing the progress dialog is what starts the fetch. A live stream whose URI differs
         // from lastBadHtml is queried with StreamInfoTask2, while a repeat of that URI goes
         // straight to the empty-metadata dialog. An asset is opened as a file descriptor and read
         // by MetadataLoader, and anything else is read with StreamInfoTask. trackInfoTask holds
         // whichever loader runs, so cancelling the dialog can stop it.
         case 3: {
            final AudioItem pendingItem = pendingTrackItem;
            if ( pendingItem != null ) {
               if ( pendingItem.type.isLiveStream() ) {
                  if ( isNewBadHtml( pendingItem.uri ) ) {
                     pendingTrackItem = pendingItem;

                     StreamInfoTask2 streamInfoTask = new StreamInfoTask2( new Radio77476$15( this, pendingItem ) );
                     trackInfoTask = streamInfoTask;
                     streamInfoTask.execute( new String[]{ pendingItem.uri } );
                     return;
                  }

                  // This stream failed before: show the dialog without stream metadata.
                  showTrackInfo( pendingItem, TrackInfo2.empty() );
                  return;
               }

               pendingTrackItem = pendingItem;

               if ( pendingItem.isAsset() ) {
                  MetadataLoader metadataLoader = new MetadataLoader( new Radio77476$16( this, pendingItem ) );
                  trackInfoTask = metadataLoader;

                  try {
                     final String itemFileName = pendingItem.uri;
                     final String assetFolder = playlist != null ? playlist.folder : null;
                     // The asset path joins the playlist folder and the item URI with a slash, and
                     // uses the URI alone when the folder is null or empty; folder "x" and file
                     // "y.mp3" give "x/y.mp3".
                     final String itemPath = assetFolder != null && !"".equals( assetFolder ) ? assetFolder + "/" + itemFileName : itemFileName;
                     metadataLoader.execute( new AssetFileDescriptor[]{ getAssets().openFd( itemPath ) } );
                     return;
                  } catch ( IOException e ) {
                     e.printStackTrace();
                     trackInfoTask = null;
                     pendingTrackItem = null;
                     if ( uiHandler != null ) {
                        uiHandler.post( new Radio77476$17( this, pendingItem ) );
                     }
                     return;
                  }
               }

               StreamInfoTask streamInfoTask = new StreamInfoTask( new Radio77476$16( this, pendingItem ) );
               trackInfoTask = streamInfoTask;
               streamInfoTask.execute( new String[]{ pendingItem.uri } );
               return;
            }

            // Nothing was pending, so close the dialog with a toast.
            if ( uiHandler != null ) {
               uiHandler.post( new Radio77476$18( this ) );
            }
            break;
         }
      }
   }

   //================================================================================================

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();

      // Loads the content ad again into the same layout that onCreate filled.
      final LinearLayout adLayout = (LinearLayout) findViewById( R.id.contentAdLayout );
      AdManager.loadContentAd( this, adLayout );
   }

   // ========================================================================

   @Override
   protected Dialog onCreateDialog( int id ) {
      Dialog dialog;

      // Dialog 2 is the track info alert and dialog 3 is the progress dialog shown during a fetch;
      // other ids go to the base class.
      switch ( id ) {
         case 2:
            // Inflated into the field so that onPrepareDialog and onSaveInstanceState work on this
            // dialog's views.
            trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
            final AlertDialog.Builder trackInfoDialog = new AlertDialog.Builder( this )
               .setTitle( R.string.track_info_dialog_title )
               .setView( trackInfoView ).setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick( DialogInterface dialogInterface, int which ) {
                     // Both the OK and the cancel path clear showingTrackInfo, so a recreated
                     // activity does not show the dialog again.
                     showingTrackInfo = false;
                  }
               } ).setOnCancelListener( new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel( DialogInterface dialogInterface ) {
                     showingTrackInfo = false;
                  }
               } );

            dialog = trackInfoDialog.create();

            break;

         case 3:
            final ProgressDialog progDialog = new ProgressDialog( this );
            dialog = progDialog;

            progDialog.setMessage( getString( R.string.getting_track_info ) );
            progDialog.setIndeterminate( true );
            // Cancelling stops the fetch, drops the pending item so it is not saved for restore,
            // and removes the dialog so the next showDialog(3) creates and prepares a fresh one.
            // With no task running, cancelling only closes the dialog.
            progDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel( DialogInterface dialogInterface ) {
                  if ( trackInfoTask != null ) {
                     trackInfoTask.cancel( true );
                     trackInfoTask = null;

                     pendingTrackItem = null;

                     removeDialog( 3 );
                  }
               }
            } );

            break;

         default:
            dialog = super.onCreateDialog( id );
            break;
      }

      return dialog;
   }

   //================================================================================================

   @Override
   public void onStart() {
      super.onStart();

      // The player type is read again from the preferences each time the screen starts.
      playerType = PodcastPreferences.getPlayerType( this );

      // Binding uses the START action with BIND_AUTO_CREATE, so the service is created if needed
      // and stays alive while it is bound.
      if ( !audioServiceBound && !audioServiceBinding ) {
         audioServiceBinding = true;
         final Intent intent = new Intent( "com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class );
         intent.putExtra( "com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3 );
         bindService( intent, audioServiceConnection, BIND_AUTO_CREATE );
      }

      // Each receiver is created and registered only when its field is null, which keeps a single
      // registration across repeated starts.
      if ( audioServiceReceiver == null ) {
         final IntentFilter filter = new IntentFilter( "com.zalrabex.music90s.radio.broadcast.STATE_CHANGED" );
         filter.addAction( "com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED" );
         filter.addAction( "com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED" );
         filter.addAction( "com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED" );
         filter.addAction( "com.zalrabex.music90s.radio.broadcast.ERROR" );
         filter.addCategory( Intent.CATEGORY_DEFAULT );

         audioServiceReceiver = new AudioServiceReceiver();
         if ( audioServiceReceiver != null ) {
            localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
         }
      }

      if ( setRingtoneReceiver == null ) {
         final IntentFilter filter = new IntentFilter( "com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET" );
         filter.addAction( "com.zalrabex.music90s.radio.SetRingtoneService.ERROR" );
         filter.addCategory( Intent.CATEGORY_DEFAULT );

         setRingtoneReceiver = new SetRingtoneReceiver();
         if ( setRingtoneReceiver != null ) {
            localBroadcastManager.registerReceiver( setRingtoneReceiver, filter );
         }
      }

      if ( playlistManagerReceiver == null ) {
         final IntentFilter filter = new IntentFilter( "com.zalrabex.music90s.radio.Radio77476.PlaylistManager.broadcast.PLAYLIST_LOADED" );
         filter.addAction( "com.zalrabex.music90s.radio.Radio77476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
         filter.addAction( "com.zalrabex.music90s.radio.Radio77476.PlaylistManager.broadcast.PLAYLIST_SAVED" );
         filter.addAction( "com.zalrabex.music90s.radio.Radio77476.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
         filter.addAction( "com.zalrabex.music90s.radio.Radio77476.PlaylistManager.broadcast.ERROR" );
         filter.addCategory( Intent.CATEGORY_DEFAULT );

         playlistManagerReceiver = new PlaylistManagerReceiver();
         if ( playlistManagerReceiver != null ) {
            localBroadcastManager.registerReceiver( playlistManagerReceiver, filter );
         }
      }

      // onServiceConnected calls this again once the service is bound, so a call made before the
      // connection is harmless.
      updatePlaybackUi();
   }

   //================================================================================================

   @Override
   protected void setContentView() {
      setContentView( R.layout.audio_main );
   }


   //================================================================================================

   @Override
   public void onStop() {
      super.onStop();

      // The list file is saved when the manager is not already saving or expanding, so a later
      // LOAD can find it.
      if ( playlistExpandable && !Radio77476_PlaylistManager.isSavingOrExpanding( this ) ) {
         savePlaylistFile();
      }

      // The cache task reads this activity's fields, so it is stopped before the services are
      // released.
      if ( cacheSyncTask != null ) {
         cacheSyncTask.cancel( true );
         cacheSyncTask = null;
      }

      // The activity stops being a bound client here; audioService keeps its reference until
      // onDestroy.
      if ( audioServiceBound ) {
         unbindService( audioServiceConnection );
         audioServiceBound = false;
         audioServiceBinding = false;
      }

      if ( audioServiceReceiver != null ) {
         localBroadcastManager.unregisterReceiver( audioServiceReceiver );
         audioServiceReceiver = null;
      }

      if ( setRingtoneReceiver != null ) {
         localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
         setRingtoneReceiver = null;
      }

      if ( playlistManagerReceiver != null ) {
         localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
         playlistManagerReceiver = null;
      }

      // The cached views are dropped so they are looked up again after a restart.
      trackTitleView = null;
      seekBar = null;
      // Collapses any progress action and clears a pending progress request.
      hideRefreshAction();
   }

   //================================================================================================

   @Override
   public void onDestroy() {
      // A fetch that is still running is cancelled before the activity goes away.
      if ( trackInfoTask != null ) {
         trackInfoTask.cancel( true );
         trackInfoTask = null;
      }

      pendingTrackItem = null;
      audioService = null;

      super.onDestroy();
   }

   //================================================================================================

   @Override
   public void onSaveInstanceState( Bundle bundle ) {
      super.onSaveInstanceState( bundle );

      // The pending item is saved only when it is set; its presence tells onCreate to restore the
      // fetch.
      if ( pendingTrackItem != null ) {
         bundle.putParcelable( "GettingTrackInfo", pendingTrackItem );
      }
      bundle.putString( "LastBad7Html", lastBadHtml );
      bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the live view only while the dialog shows; otherwise no
      // offset is stored and onCreate defaults it to 0.
      if ( showingTrackInfo && trackInfoView != null ) {
         final View scrollView = trackInfoView.findViewById( R.id.scrollview );
         if ( scrollView != null ) {
            trackInfoScrollY = scrollView.getScrollY();
            bundle.putInt( "TrackInfoScrollY", trackInfoScrollY );
         }
      }

      bundle.putString( "TrackInfoTitle", trackInfoTitle );
      bundle.putString( "TrackInfoAlbum", trackInfoAlbum );
      bundle.putString( "TrackInfoArtist", trackInfoArtist );
      bundle.putString( "TrackInfoYear", trackInfoYear );
      bundle.putString( "TrackInfoShoutcast", trackInfoShoutcast );
      bundle.putString( "TrackInfoDescription", trackInfoDescription );

      // These flags and the status text let onCreate rebuild the menu and the title.
      bundle.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
      bundle.putBoolean( "NeedRefreshAction", needRefreshAction );
      bundle.putBoolean( "PlaylistIsExpandable", playlistExpandable );
      bundle.putString( "StatusText", statusText );
   }

   //================================================================================================

   @Override
   public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
      // The request codes are the ringtone action numbers passed by setRingtoneWithPermission. A
      // grant sets the matching ringtone type for the pending track; a denial or an empty result
      // does nothing more.
      switch ( requestCode ) {
         case 1: {
            // If request is cancelled, the result arrays are empty.
            if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
               setRingtone( pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE );
            }
            break;
         }

         case 2: {
            if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
               setRingtone( pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION );
            }
            break;
         }

         case 3: {
            if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
               setRingtone( pendingPermissionTrack, RingtoneManager.TYPE_ALARM );
            }
            break;
         }

         default:
            super.onRequestPermissionsResult( requestCode, permissions, grantResults );
            break;
      }

      // The pending pair is cleared after every result, including codes handled by the base class.
      pendingPermissionType = -1;
      pendingPermissionTrack = -1;
   }

   // ========================================================================

   @Override
   public void onActivityResult( int requestCode, int resultCode, Intent data ) {
      // 50 is the request code requestWriteSettingsPermission uses for the system settings screen.
      // That screen's result code is not relied on; the permission is checked again, and if it is
      // granted the pending action continues with the storage permission step.
      if ( requestCode == 50 ) {
         boolean haveWriteSettingsPermission = canWriteSettings();
         if ( haveWriteSettingsPermission ) {
            if ( pendingPermissionType != -1 && pendingPermissionTrack != -1 ) {
               setRingtoneWithPermission( pendingPermissionType, pendingPermissionTrack );
            }
         } else {
            pendingPermissionType = -1;
            pendingPermissionTrack= -1;
         }
      }

      super.onActivityResult( requestCode, resultCode, data );
   }

   // ========================================================================

   @Override
   public boolean onContextItemSelected( MenuItem item ) {
      // The menu item's id is the track index and its group is the action, as set in
      // onCreateTrackContextMenu. An id of -1 is not a track.
      int itemId = item.getItemId();

      if ( itemId == -1 ) {
         return super.onContextItemSelected( item );
      }

      int index = itemId;

      // Group 6 shows track info; 1 to 3 set a ringtone, notification or alarm sound; 4 shares; 11
      // downloads and then plays; 12 downloads; 13 cancels a download; 14 and 15 play; 16 pauses;
      // 17 stops; 18 stops and zeroes the cached size; 19 deletes the cached file.
      switch ( item.getGroupId() ) {
         case 6: {
            if ( playlist != null ) {
               AudioItem audioItem = playlist.getItem( index );

               if ( audioItem != null ) {
                  // The item is stored before showDialog(3) because preparing that dialog reads it
                  // to start the fetch.
                  pendingTrackItem = audioItem;
                  showDialog( 3 );
               }
            }
            break;
         }

         // Ringtone actions first need the system write-settings permission. Without it, the
         // action and the track are stored and the user is asked, and onActivityResult resumes
         // from there.
         case 1: {
            if ( showRingtoneMenu ) {
               if ( canWriteSettings() ) {
                  setRingtoneWithPermission( 1, index );
               } else {
                  requestWriteSettingsPermission( 1, index );
               }
            }
            break;
         }

         case 2: {
            if ( showNotificationMenu ) {
               if ( canWriteSettings() ) {
                  setRingtoneWithPermission( 2, index );
               } else {
                  requestWriteSettingsPermission( 2, index );
               }
            }
            break;
         }

         case 3: {
            if ( showAlarmMenu ) {
               if ( canWriteSettings() ) {
                  setRingtoneWithPermission( 3, index );
               } else {
                  requestWriteSettingsPermission( 3, index );
               }
            }
            break;
         }

         // The share text comes from listeningToText, with the station name as the fallback when
         // that text is empty; a missing item or list gives a toast instead.
         case 4: {
            Intent intent = null;

            if ( showShareMenu ) {
               if ( playlist != null ) {
                  final AudioItem audioItem = playlist.getItem( index );
                  if ( audioItem != null ) {
                     String text = listeningToText( audioItem );
                     if ( text.length() == 0 ) {
                        text = getString( R.string.listening_to, StationNames.getName( this, stationId ) );
                     }

                     intent = new Intent( Intent.ACTION_SEND );
                     intent.setType( "text/plain" );
                     intent.putExtra( Intent.EXTRA_TEXT, text );
                  } else {
                     Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                  }
               } else {
                  Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
               }

               if ( intent != null ) {
                  startActivity( intent );
               }
            }
            break;
         }

         // Download-then-play applies only to downloadable items that are not live streams. The
         // service play intent names the track index, the playlist id and the manager prefix, and
         // it carries a second pending intent that loads the playlist file.
         case 11: {
            if ( playlist != null ) {
               final AudioItem audioItem = playlist.getItem( index );
               if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
                  // Separate request codes from IdGenerator keep the two pending intents from
                  // matching each other or earlier ones, since the request code is part of a
                  // PendingIntent's identity.
                  final int requestCode = IdGenerator.nextId();
                  final Playlist listToPlay = playlist;
                  final String title = audioItem.title;

                  final Intent playAfterDownloadIntent = new Intent( "com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class );
                  playAfterDownloadIntent.putExtra( "com.zalrabex.music90s.radio.extra.TRACK_INDEX", index );
                  playAfterDownloadIntent.putExtra( "com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3 );
                  if ( listToPlay != null ) {
                     playAfterDownloadIntent.putExtra( "com.zalrabex.music90s.radio.extra.PLAYLIST_ID", listToPlay.id );
                  }
                  playAfterDownloadIntent.putExtra( "com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio77476_PlaylistManager.getPrefix() );
                  if ( title != null && !title.isEmpty() ) {
                     playAfterDownloadIntent.putExtra( "com.zalrabex.music90s.radio.extra.TITLE", title );
                  }
                  Intent loadPlaylistIntent = Radio77476_PlaylistManager.createLoadIntent( this, "Radio77476_playlist.json" );

                  final PendingIntent playlistLoadPendingIntent = PendingIntent.getService(
                        this,
                        IdGenerator.nextId(),
                        loadPlaylistIntent,
                        0
                  );

                  playAfterDownloadIntent.putExtra( "com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent );

                  final PendingIntent playPendingIntent = PendingIntent.getService(
                        this,
                        requestCode,
                        playAfterDownloadIntent,
                        0
                  );

                  if ( playPendingIntent != null ) {
                     // A bound cache service gets the download call directly. Otherwise the cache
                     // service is started with a DOWNLOAD intent that carries the URI, autoplay on
                     // and the play pending intent.
                     if ( audioCacheService != null ) {
                        audioCacheService.download( audioItem.uri, false, true, playPendingIntent );
                     } else {
                        final Intent intent = new Intent( "com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                        intent.putExtra( "com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri );
                        intent.putExtra( "com.zalrabex.music90s.radio.extra.AUTOPLAY", true );
                        intent.putExtra( "com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", playPendingIntent );
                        startService( intent );
                     }

                     getEventKey();
                     getActivityTitleForAnalytics();
                  } else {
                     Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                  }
               }
            }
            break;
         }

         // Plain download uses the same eligibility test, with autoplay off when the cache service
         // has to be started.
         case 12: {
            if ( playlist != null ) {
               final AudioItem audioItem = playlist.getItem( index );
               if ( audioItem != null ) {
                  if ( audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
                     if ( audioCacheService == null ) {
                        final Intent intent = new Intent( "com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                        intent.putExtra( "com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri );
                        intent.putExtra( "com.zalrabex.music90s.radio.extra.AUTOPLAY", false );
                        startService( intent );
                     } else {
                        audioCacheService.downloadFile( audioItem.uri );
                     }
                  }
               }
            }
            break;
         }

         // Cancelling needs a bound cache service; without one the item is left alone.
         case 13: {
            if ( playlist != null && audioCacheService != null ) {
               final AudioItem audioItem = playlist.getItem( index );
               if ( audioItem != null ) {
                  audioCacheService.cancelDownload( audioItem.uri );
               }
            }
            break;
         }

         case 14:
         case 15: {
            playTrack( index );

            getEventKey();
            getActivityTitleForAnalytics();
            break;
         }

         // Pause and stop act only when the service plays this list and the chosen row is its
         // current track; other rows are ignored.
         case 16: {
            if ( audioService != null && playlist != null ) {
               if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) ) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay( false );

                  final Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                  startService( intent );
               }
            }
            break;
         }

         case 17: {
            if ( audioService != null && playlist != null ) {
               if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) ) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay( false );

                  final Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                  startService( intent );
               }
            }
            break;
         }

         // For the service's current track, playback stops before the cached size is zeroed. For
         // any other track, the size is zeroed only through a bound cache service. The rows are
         // redrawn when something changed.
         case 18: {
            boolean updateList = false;

            if ( audioService != null && playlist != null ) {
               if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) ) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay( false );
                  audioService.stopPlayback();

                  if ( audioCacheService != null ) {
                     audioCacheService.setItemSize( playlist.getUri( index ), 0 );
                  }

                  updateList = true;
               } else if ( audioCacheService != null ) {
                  audioCacheService.setItemSize( playlist.getUri( index ), 0 );
                  updateList = true;
               }

               if ( updateList ) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if ( adapter != null ) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         }

         // Deleting goes straight to a bound cache service, or else starts the cache service with
         // a DELETE intent.
         case 19: {
            if ( playlist != null ) {
               final AudioItem audioItem = playlist.getItem( index );
               if ( audioItem != null ) {
                  if ( audioCacheService != null ) {
                     audioCacheService.deleteCachedFile( audioItem.uri );
                  } else {
                     final Intent intent = new Intent( "com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                     intent.putExtra( "com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri );
                     startService( intent );
                  }
               }
            }
            break;
         }

         default:
            return super.onContextItemSelected( item );
      }

      // Every group handled above reports true.
      return true;
   }

   //================================================================================================

   @Override
   public void onTrackClick( int trackIndex ) {
      // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
      if ( trackIndex < 0 ) {
         return;
      }

      playTrack( trackIndex );

      getEventKey();
      getActivityTitleForAnalytics();
   }

   //================================================================================================

   /**
    * ContextMenuListener interface method
    *
    * @param menu               Menu to populate.
    * @param itemPositionInList Index in playlist
    */
   @Override
   public void onCreateTrackContextMenu( ContextMenu menu, int itemPositionInList ) {
      // Each entry uses the action as its group and the track index as its id, which
      // onContextItemSelected reads back. A missing list or an invalid index adds nothing, and the
      // ringtone entry also needs a phone radio.
      if ( playlist == null || !playlist.isValidIndex( itemPositionInList ) ) {
         return;
      }

      final AudioItem item = playlist.getItem( itemPositionInList );
      if ( item != null ) {
         menu.setHeaderTitle( item.title );
         menu.add( 6, itemPositionInList, Menu.NONE, R.string.audio_context_menu_track_info );
      } else {
         menu.setHeaderTitle( R.string.audio_context_menu_title );
      }

      if ( showRingtoneMenu ) {
         if ( isPhoneAvailable() ) {
            menu.add( 1, itemPositionInList, Menu.NONE, R.string.audio_context_menu_ringtone );
         }
      }

      if ( showNotificationMenu ) {
         menu.add( 2, itemPositionInList, Menu.NONE, R.string.audio_context_menu_notification_sound );
      }

      if ( showAlarmMenu ) {
         menu.add( 3, itemPositionInList, Menu.NONE, R.string.audio_context_menu_alarm_sound );
      }

      if ( showShareMenu ) {
         menu.add( 4, itemPositionInList, Menu.NONE, R.string.audio_context_menu_share );
      }
   }

   //================================================================================================

   private boolean canWriteSettings() {
      // Before API 23 the write-settings permission is granted at install time, so no check is
      // made.
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite( this ) : true;
   }

   //================================================================================================

   private void requestWriteSettingsPermission( int permissionType, int trackIndex ) {
      // The action and the track are stored first so onActivityResult can resume after the
      // settings screen returns; declining or cancelling the prompt clears them.
      pendingPermissionType = permissionType;
      pendingPermissionTrack = trackIndex;

      showConfirmDialog( getString( R.string.write_settings_permission_request ), new DialogInterface.OnClickListener() { // Yes handler
         @Override
         public void onClick( DialogInterface dialogInterface, int which ) {
            switch ( which ) {
               case DialogInterface.BUTTON_POSITIVE:
                  final Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                  intent.setData( Uri.parse( "package:com.zalrabex.music90s.radio" ) );
                  startActivityForResult( intent, 50 );
                  break;
               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  pendingPermissionType = -1;
                  pendingPermissionTrack= -1;
                  break;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel( DialogInterface dialogInterface ) {
            pendingPermissionType = -1;
            pendingPermissionTrack= -1;
         }
      } );
   }

   //================================================================================================

   private void setRingtoneWithPermission( int permissionType, int trackIndex ) {
      // The second permission step is storage write access. Without it, the user may first see a
      // rationale; the request code is the action number, so onRequestPermissionsResult knows
      // which ringtone type to set, and the pending pair stays set until that result. With access,
      // the ringtone is set at once and the pair is cleared.
      pendingPermissionType = permissionType;
      pendingPermissionTrack= trackIndex;

      if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
         if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
            showConfirmDialog( getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener() { // Yes handler
               @Override
               public void onClick( DialogInterface dialogInterface, int which ) {
                  switch ( which ) {
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions( Radio77476.this,
                              new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                              pendingPermissionType );
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack= -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel( DialogInterface dialogInterface ) {
                  pendingPermissionType = -1;
                  pendingPermissionTrack= -1;
               }
            } );
            return;
         }

         ActivityCompat.requestPermissions( this,
               new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
               permissionType );
         return;
      }

      // Permission types 1, 2 and 3 map to ringtone types 1, 2 and 4.
      switch ( permissionType ) {
         case 1:
            setRingtone( trackIndex, RingtoneManager.TYPE_RINGTONE );
            break;
         case 2:
            setRingtone( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
            break;
         case 3:
            setRingtone( trackIndex, RingtoneManager.TYPE_ALARM );
            break;
         default:
            break;
      }

      pendingPermissionType = -1;
      pendingPermissionTrack = -1;
   }

   //================================================================================================

   private void showConfirmDialog( String message, DialogInterface.OnClickListener yesHandler, DialogInterface.OnCancelListener cancelHandler ) {
      // The same listener serves OK and Cancel and tells them apart by its which argument;
      // pressing back or touching outside goes to the cancel listener.
      AlertDialog.Builder bld = new AlertDialog.Builder( this );
      bld
            .setMessage( message )
            .setPositiveButton( android.R.string.ok, yesHandler )
            .setNegativeButton( android.R.string.cancel, yesHandler )
            .setOnCancelListener( cancelHandler );

      final Dialog dialog = bld.create();
      dialog.show();
   }

   //================================================================================================

   private boolean isNewBadHtml( String url ) {
      // Returns false for a null URI, so such a live stream also skips the fetch. Example: with
      // lastBadHtml "u1", the url "u1" gives false and "u2" gives true.
      return url != null && !url.equals( lastBadHtml );
   }

   //================================================================================================

   private void showTrackInfo( final AudioItem item, final TrackInfo2 info ) {
      // The task and the pending item are cleared at once, and the dialog work is posted through
      // uiHandler so it runs on the UI thread whichever thread calls this.
      trackInfoTask = null;
      pendingTrackItem = null;

      if ( uiHandler != null ) {
         uiHandler.post( new Runnable() {
            @Override
            public void run() {
               // Removing the progress dialog discards it, so the next info request creates a new
               // one; the info dialog then opens scrolled to the top.
               removeDialog( 3 );
               setTrackInfo( item, info );
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog( 2 );
               isNewBadHtml( item.uri );
            }
         } );
      }
   }

   /**
    * These static helpers give other classes in the package access to this activity's private
    * track info state, with the instance passed in.
    */
   static void showLiveTrackInfo( Radio77476 radio, AudioItem item, TrackInfo2 info ) {
      radio.showTrackInfo( item, info );
   }

   static void clearTrackInfoTask( Radio77476 radio ) {
      radio.trackInfoTask = null;
   }

   static void clearPendingTrackInfoItem( Radio77476 radio ) {
      radio.pendingTrackItem = null;
   }

   static void resetTrackInfoScroll( Radio77476 radio ) {
      radio.trackInfoScrollY = 0;
   }

   //================================================================================================

   private void setTrackInfo( AudioItem item, TrackInfo2 info ) {
      // Real metadata is anything other than null or the value TrackInfo2.empty() returns,
      // compared by reference. The title then gets the song title after two line separators, so
      // item "Station" and song "Tune" give "Station", a blank line, then "Tune". The stream
      // section has five lines: online or offline (status 0 means offline), current and unique
      // listeners, peak, maximum and bitrate.
      if ( info != null && info != TrackInfo2.empty() ) {
         final String lineSeparator = System.getProperty( "line.separator" );
         trackInfoTitle = info.getSongTitle().length() > 0
               ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
               : item.title;
         trackInfoShoutcast = new StringBuilder()
               .append( getString( info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) )
               .append( lineSeparator )
               .append( getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners ) )
               .append( lineSeparator )
               .append( getString( R.string.metadata_peak_listeners, info.peakListeners ) )
               .append( lineSeparator )
               .append( getString( R.string.metadata_max_listeners, info.maxListeners ) )
               .append( lineSeparator )
               .append( getString( R.string.metadata_bitrate, info.bitrate ) )
               .toString();
      } else {
         trackInfoTitle = item.title;
         trackInfoShoutcast = "";
      }
      // Artist, album and year are always blanked here, so the dialog hides those sections; the
      // description comes from the item.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   //================================================================================================

   private boolean isCachedFileAvailable( String fileName ) {
      // Returns false with no bound cache service or with an empty name; otherwise the file must
      // exist at the path the cache service gives.
      return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File( audioCacheService.getFilePath( fileName ) ).exists();
   }

   //================================================================================================

   private void loadPlaylist( long maxAgeMillis ) {
      // Loading runs in the manager service, and the answer comes back as a playlist manager
      // broadcast; the maximum age goes along as MAX_AGE_MILLISECS.
      final Intent loadIntent = new Intent( "com.zalrabex.music90s.radio.Radio77476.PlaylistManager.action.LOAD", null, this, Radio77476_PlaylistManager.class );
      loadIntent.putExtra( "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77476_playlist.json" );
      loadIntent.putExtra( "com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
      startService( loadIntent );
   }

   //================================================================================================

   // A text color of -1 means: take it from the toolbar theme.
   private void applyToolbarColor( int textColor ) {
      // When no toolbar theme resolves (0), the previous text colour stays in place. The accent
      // colour starts as the text colour, which is also passed to getAccentColor. The icons are
      // tinted with SRC_IN, so their shape stays and only the colour changes.
      if ( textColor == -1 ) {
         int toolbarTheme = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );

         if ( toolbarTheme != 0 ) {
            textColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, toolbarTheme ) );
            toolbarTextColor = textColor;
         }
      } else {
         toolbarTextColor = textColor;
      }
      toolbarAccentColor = toolbarTextColor;
      int toolbarTheme = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );

      if ( toolbarTheme != 0 ) {
         toolbarAccentColor = ThemeUtils.getAccentColor( ThemeUtils.getThemedContext( this, toolbarTheme ), toolbarTextColor );
      }

      ImageView imageView = (ImageView) findViewById( R.id.play );
      if ( imageView != null ) {
         imageView.setColorFilter( toolbarTextColor, PorterDuff.Mode.SRC_IN );
      }
      imageView = (ImageView) findViewById( R.id.pause );
      if ( imageView != null ) {
         imageView.setColorFilter( toolbarTextColor, PorterDuff.Mode.SRC_IN );
      }

      final TextView trackTitleView = (TextView) findViewById( R.id.track_title );
      if ( trackTitleView != null ) {
         trackTitleView.setTextColor( toolbarTextColor );
      }

      final TextView timeView = (TextView) findViewById( R.id.time_current );
      if ( timeView != null ) {
         timeView.setTextColor( toolbarTextColor );
      }

      imageView = (ImageView) findViewById( R.id.stop );
      if ( imageView != null ) {
         imageView.setColorFilter( toolbarTextColor, PorterDuff.Mode.SRC_IN );
      }
   }

   //================================================================================================

   private void setRingtone( final int trackIndex, int ringtoneType ) {
      // The checks run in order: external storage mounted, a list present, a valid index, not a
      // live stream, and a phone radio when a phone ringtone is asked for. If all pass,
      // SetRingtoneService is started with the item, the list's folder and the ringtone type; each
      // failing check shows its own toast.
      if ( isExternalStorageMounted() ) {
         if ( playlist != null ) {
            AudioItem item = null;

            if ( playlist.isValidIndex( trackIndex ) ) {
               item = playlist.getItem( trackIndex );
            }

            if ( item != null ) {
               if ( item.type.isLiveStream() ) {
                  Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
               } else {
                  if ( isPhoneAvailable() || ringtoneType != RingtoneManager.TYPE_RINGTONE ) {
                     final Intent setRingtoneIntent = new Intent( this, SetRingtoneService.class );
                     setRingtoneIntent.putExtra( "com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item );
                     setRingtoneIntent.putExtra( "com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                     setRingtoneIntent.putExtra( "com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                     startService( setRingtoneIntent );
                  } else {
                     Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                  }
               }
            } else {
               Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
            }
         } else {
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
         }
      } else {
         Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
      }
   }

   /**
    * The mode goes to this list and to the service's list, which may be the same object, and it is
    * stored by enum name under PLAYLIST_MODE; commit writes synchronously. A null or empty message
    * shows no toast.
    */
   private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String optionalToastMessage ) {
      if ( playlist != null ) {
         playlist.shuffleMode = shuffleMode;
      }

      Playlist servicePlaylist = null;
      if ( audioService != null ) {
         servicePlaylist = audioService.getPlaylist();
      }
      if ( servicePlaylist != null ) {
         servicePlaylist.shuffleMode = shuffleMode;
      }

      SharedPreferences prefs = getPrefs();
      if ( prefs != null ) {
         SharedPreferences.Editor editor = prefs.edit();
         if ( editor != null ) {
            editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
            editor.commit();
         }
      }

      if ( optionalToastMessage != null && optionalToastMessage.length() > 0 ) {
         showToast( optionalToastMessage );
      }
   }

   /**
    * The service gets the mode through its setter, then the local list and the REPEAT_MODE
    * preference are updated.
    */
   private void setRepeatMode( Playlist.RepeatMode repeatMode, String optionalToastMessage ) {
      if ( audioService != null ) {
         audioService.setRepeatMode( repeatMode );
      }

      if ( playlist != null ) {
         playlist.repeatMode = repeatMode;
      }

      SharedPreferences prefs = getPrefs();
      if ( prefs != null ) {
         SharedPreferences.Editor editor = prefs.edit();
         if ( editor != null ) {
            editor.putString( "REPEAT_MODE", repeatMode.name() );
            editor.commit();
         }
      }

      if ( optionalToastMessage != null && optionalToastMessage.length() > 0 ) {
         showToast( optionalToastMessage );
      }
   }

   //================================================================================================

   private void setTrackTitle( String text ) {
      // statusText is updated even when no title view exists, so it can still be saved and
      // restored.
      statusText = text;

      if ( trackTitleView == null ) {
         trackTitleView = (TextView) findViewById( R.id.track_title );
      }
      if ( trackTitleView != null ) {
         trackTitleView.setText( text );
      }
   }

   //================================================================================================

   private void setTimeText( String text ) {
      // Finds the time view lazily; if it is missing, the text is dropped.
      if ( timeCurrentView == null ) {
         timeCurrentView = (TextView) findViewById( R.id.time_current );
      }
      if ( timeCurrentView != null ) {
         timeCurrentView.setText( text );
      }
   }

   //================================================================================================

   private void playTrack( int trackIndex ) {
      // The item comes from the adapter, not the list, so without an adapter nothing plays even
      // though the list's current index has moved. Otherwise the service gets this list and a play
      // intent with the index.
      if ( playlist != null ) {
         playlist.setCurrentIndex( trackIndex );
      }

      PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

      final AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem( trackIndex ) : null;
      if ( audioItem != null ) {
         if ( audioService != null ) {
            audioService.setPlaylist( playlist );
            audioService.playerType = 3;
            audioService.setAutoPlay( false );

            final Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            intent.putExtra( "com.zalrabex.music90s.radio.extra.TRACK_INDEX", trackIndex );
            startService( intent );

            // Dropping the cached title view makes updatePlaybackUi, which sets the title only
            // when that reference is null, show the new now-playing text.
            trackTitleView = null;

            if ( audioServiceBound ) {
               updatePlaybackUi();
            } else {
               audioServiceBinding = true;
               // When the service is not yet bound, the play intent doubles as the binding intent,
               // and onServiceConnected then refreshes the controls.
               bindService( intent, audioServiceConnection, BIND_AUTO_CREATE );
            }
         }
      }
   }

   //================================================================================================

   private void updatePlaybackUi() {
      // Nothing changes unless the service plays this list. While the service is active, the time
      // shows its position, or "0:00" for -1, and polling is rescheduled one second out; removing
      // the old callback first keeps a single poll queued.
      if ( audioService != null && isPlayingPlaylist() ) {
         if ( audioService.isActive() ) {
            if ( trackTitleView == null ) {
               setTrackTitle( audioService.getNowPlayingText() );
            }

            final int position = audioService.getPosition();
            setTimeText( position != -1 ? TimeFormatter.format( position ) : "0:00" );

            if ( audioService.isPlaying() ) {
               if ( timeCurrentView != null ) {
                  timeCurrentView.removeCallbacks( progressUpdater );
                  timeCurrentView.postDelayed( progressUpdater, 1000 );
               }
            }
         } else {
            setTimeText( "0:00" );
         }

         updatePlayButtons( audioService.isPlaying() );
      }
   }

   // ========================================================================

   private void updatePlayButtons( boolean isPlaying ) {
      // Of the buttons found, pause shows only while this list is playing, and play shows
      // otherwise.
      boolean shouldShowPause = isPlaying && isPlayingPlaylist();

      if ( playButton == null ) {
         playButton = (ImageButton) findViewById( R.id.play );
      }
      if ( playButton != null ) {
         if ( shouldShowPause ) {
            playButton.setVisibility( View.GONE );
         } else {
            playButton.setVisibility( View.VISIBLE );
         }
      }

      if ( pauseButton == null ) {
         pauseButton = (ImageButton) findViewById( R.id.pause );
      }
      if ( pauseButton != null ) {
         if ( shouldShowPause ) {
            pauseButton.setVisibility( View.VISIBLE );
         } else {
            pauseButton.setVisibility( View.GONE );
         }
      }
   }

   // ========================================================================

   private void expandPlaylist() {
      // The template list is built without addTracks. The resource array ids travel in the intent,
      // and the manager expands them and saves the result to the JSON file. A PLAYLIST_EXPANDED or
      // ERROR broadcast ends the progress shown here.
      final Intent expandIntent = new Intent( "com.zalrabex.music90s.radio.Radio77476.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio77476_PlaylistManager.class );
      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
      builder.path = "Radio77476/radio_playlist_406541_432666_77476";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.ownerClassName = getClass().getName();

      Radio77476_PlaylistManager.setCurrentPlaylist( builder.build() );

      expandIntent.putExtra( "com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77476_track_files );
      expandIntent.putExtra( "com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77476_track_titles );
      expandIntent.putExtra( "com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77476_track_descriptions );
      expandIntent.putExtra( "com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77476_track_types );
      expandIntent.putExtra( "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77476_playlist.json" );
      expandIntent.putExtra( "com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
      startService( expandIntent );

      showRefreshAction();
   }

   //================================================================================================

   private void savePlaylistFile() {
      // The manager reads the list from its static current playlist, so that list is set before
      // the service starts.
      final Intent saveIntent = new Intent( "com.zalrabex.music90s.radio.Radio77476.PlaylistManager.action.SAVE", null, this, Radio77476_PlaylistManager.class );
      saveIntent.putExtra( "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77476_playlist.json" );
      Radio77476_PlaylistManager.setCurrentPlaylist( playlist );
      startService( saveIntent );
   }

   //================================================================================================

   private void refreshList() {
      // The first call creates the adapter, with this activity as both listeners and with the row
      // layout; later calls only swap its list. The saved row is restored afterwards.
      if ( recyclerView == null ) {
         return;
      }

      if ( recyclerView.getAdapter() == null ) {

         // Create an Adapter and supply the data to be displayed
         RecyclerView.Adapter adapter = new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_radio77476 );
         recyclerView.setAdapter( adapter );
      } else {
         final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if ( adapter != null ) {
            adapter.setPlaylist( playlist );
         }
      }

      restoreListPosition();

      // Autoplay starts only when the service is stopped, or paused on a different list, so a list
      // it is already playing or paused on is not restarted. The launch index is used up either
      // way; without a service or a list, both requests wait.
      if ( playlist != null && audioService != null ) {
         if ( autoPlayTrackIndex >= 0 ) {
            final Playlist servicePlaylist = audioService.getPlaylist();

            final boolean equalLists = playlist.isSameAs( servicePlaylist );
            if ( audioService.isStopped() || ( audioService.isPaused() && !equalLists ) ) {
               playTrack( autoPlayTrackIndex );
            }

            autoPlayTrackIndex = -1;
         } else if ( autoPlayPending ) {
            final Playlist servicePlaylist = audioService.getPlaylist();

            final boolean equalLists = playlist.isSameAs( servicePlaylist );
            if ( audioService.isStopped() || ( audioService.isPaused() && !equalLists ) ) {
               playTrack( 0 );
            }
         } else {
            return;
         }

         autoPlayPending = false;
      }
   }

   //================================================================================================

   private String listeningToText( AudioItem audioItem ) {
      // Builds "title (album, year, artist)" from the parts that are present, then a space and the
      // URI for a remote item; with no title, the URI alone is used. Example: title "Song", album
      // "Best", artist "Band" and a local file give "Song (Best, Band)". The result is wrapped in
      // the listening-to string even when it is empty.
      String text = "";

      if ( audioItem != null && audioItem.title != null && audioItem.title.length() > 0 ) {
         text = audioItem.title;
         final String album = audioItem.album;
         final String year = audioItem.year;
         final String artist = audioItem.artist;
         boolean hasAlbum = album != null && album.length() > 0;
         boolean hasYear = year != null && year.length() > 0;
         boolean hasArtist = artist != null && artist.length() > 0;

         if ( hasAlbum || hasYear || hasArtist ) {
            StringBuilder ids = new StringBuilder();

            text += " (";

            if ( hasAlbum ) {
               ids.append( album );
               if ( hasYear ) {
                  ids.append( ", " ).append( year );
               }
               if ( hasArtist ) {
                  ids.append( ", " ).append( artist );
               }
            } else if ( hasYear ) {
               ids.append( year );
               if ( hasArtist ) {
                  ids.append( ", " ).append( artist );
               }
            } else if ( hasArtist ) {
               ids.append( artist );
            }

            text += ids.toString();

            text += ")";
         }

         if ( audioItem.isRemote() ) {
            if ( text.length() > 0 ) {
               text += " ";
            }
            text += audioItem.uri;
         }
      } else if ( audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0 ) {
         text = audioItem.uri;
      }

      return getString( R.string.listening_to, text );
   }

   //================================================================================================

   private String getRingtoneTypeName( int ringtoneType ) {
      // Only the three types the menu uses have names; any other type throws
      // IllegalArgumentException.
      switch ( ringtoneType ) {
         case RingtoneManager.TYPE_RINGTONE:
            return getString( R.string.ringtone );
         case RingtoneManager.TYPE_NOTIFICATION:
            return getString( R.string.notification_sound );
         case RingtoneManager.TYPE_ALARM:
            return getString( R.string.alarm_sound );
         default:
            throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
      }
   }

   //================================================================================================

   private static boolean isExternalStorageMounted() {
      // A read-only mount does not count; only MEDIA_MOUNTED passes.
      return android.os.Environment.MEDIA_MOUNTED.equals( android.os.Environment.getExternalStorageState() );
   }

   //================================================================================================

   private Playlist.ShuffleMode getShuffleMode() {
      // The order of preference is this list's mode, then the service's mode, then SEQUENTIAL.
      Playlist.ShuffleMode shuffleMode = null;
      if ( shuffleMode == null ) {
         if ( playlist != null ) {
            shuffleMode = playlist.shuffleMode;
         } else if ( audioService != null ) {
            shuffleMode = audioService.getShuffleMode();
         } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return shuffleMode;
   }

   //================================================================================================

   private SharedPreferences getPrefs() {
      // A named private preferences file that holds PLAYLIST_MODE and REPEAT_MODE.
      return getSharedPreferences( "com.zalrabex.music90s.radio.AudioActivity", MODE_PRIVATE );
   }

   //================================================================================================

   private void saveListPosition() {
      // The first fully visible row is saved, or 0 when no row is fully visible (-1).
      // getPreferences uses a file private to this activity, separate from the file getPrefs
      // opens.
      if ( layoutManager != null ) {
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if ( index == -1 ) {
            index = 0;
         }

         SharedPreferences settings = getPreferences( MODE_PRIVATE );
         if ( settings != null ) {
            SharedPreferences.Editor editor = settings.edit();
            if ( editor != null ) {
               editor.putInt( "listIndex", index );

               if ( playlist != null ) {
                  editor.putString( "playerState", playlist.playerState.name() );
                  editor.putInt( "currentTrack", playlist.getCurrentIndex() );
               }
               editor.commit();
            }
         }
      }
   }

   //================================================================================================

   private void restoreListPosition() {
      // A missing value restores row 0.
      SharedPreferences settings = getPreferences( MODE_PRIVATE );
      if ( settings != null ) {
         int index = settings.getInt( "listIndex", 0 );

         if ( layoutManager != null ) {
            layoutManager.scrollToPosition( index );
         }
      }
   }

   //================================================================================================

   @Override
   public boolean onPrepareOptionsMenu( Menu menu ) {
      return super.onPrepareOptionsMenu( menu );
   }

   //================================================================================================

   private void showRefreshAction() {
      // Expanding the refresh item's action view shows progress; without a menu, the request is
      // kept for onCreateOptionsMenu.
      if ( refreshMenuItem != null ) {
         MenuItemCompat.expandActionView( refreshMenuItem );
         startProgressWhenReady = false;
      } else {
         startProgressWhenReady = true;
      }
   }

   //================================================================================================

   private void hideRefreshAction() {
      if ( refreshMenuItem != null ) {
         MenuItemCompat.collapseActionView( refreshMenuItem );
      }
      startProgressWhenReady = false;
   }

   //================================================================================================

   private boolean isPlayingPlaylist() {
      // True only when both the service and the list exist and the service's list isSameAs this
      // one; most UI updates and broadcast handling depend on it.
      return audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() );
   }

   //================================================================================================

   private boolean isPhoneAvailable() {
      // Counts as a phone when no telephony manager is available; only PHONE_TYPE_NONE reports
      // false.
      boolean result = true;

      TelephonyManager manager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
      if ( manager != null ) {
         result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
      }

      return result;
   }

   //================================================================================================

   private void showToast( String text ) {
      // Empty text shows nothing; otherwise the one reused toast gets the new text.
      if ( text != null && text.length() > 0 ) {
         if ( toast == null ) {
            toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
         }
         if ( toast != null ) {
            toast.setText( text );
            toast.show();
         }
      }
   }

   //================================================================================================

   static private String getEventKey() {
      // Yields "radio_event": "Radio" lowercased, followed by "_event".
      final String activityName = "Radio";
      final String eventKey = activityName.toLowerCase() + "_event";
      return eventKey;
   }

   //================================================================================================

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString( R.string.Radio77476_activity_title );
   }

   //================================================================================================

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Radio";
   }

   //================================================================================================

   @Override
   protected void onToolbarSwatchReady( int dominantSwatchColor, int foregroundSwatchTextColor ) {
      // -1 means no swatch colour and leaves the controls background alone; the text colour is
      // applied in either case.
      if ( dominantSwatchColor != -1 ) {
         toolbarSwatchColor = dominantSwatchColor;

         LinearLayout llay = (LinearLayout) findViewById( R.id.music_controls );
         if ( llay != null ) {
            llay.setBackgroundColor( toolbarSwatchColor );
         }
      }

      applyToolbarColor( foregroundSwatchTextColor );
   }

   //================================================================================================

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   //================================================================================================

   @Override
   protected boolean isParentReachable() {
      return activityHelper.isReachable( this, "material" );
   }

   //================================================================================================

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   //================================================================================================

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   //================================================================================================

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray( R.array.activity_000_classes );
   }

   //================================================================================================

   @Override
   protected void onUserLeaveHint() {
   }

   //================================================================================================
   // =================================================================
   // Supporting BroadcastReceiver implementation and utility classes
   // =================================================================
   //================================================================================================

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive( Context context, Intent intent ) {
      }
   }

   //================================================================================================

   public class AudioServiceReceiver extends BroadcastReceiver {
      /**
       * Broadcasts are ignored unless the service plays this list. For STATE_CHANGED, the state
       * extra is converted with valueOf, which throws for a missing or unknown name.
       */
      @Override
      public void onReceive( Context context, Intent intent ) {
         final String action = intent.getAction();
         if ( isPlayingPlaylist() ) {
            if ( "com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals( action ) ) {
               final String stateName = intent.getStringExtra( "com.zalrabex.music90s.radio.extra.STATE" );
               intent.getIntExtra( "com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0 );

               switch ( AudioService.PlaybackState.valueOf( stateName ) ) {
                  // Playing refreshes the controls, shows pause and stops the blinking, leaving
                  // the time visible.
                  case Playing:
                     updatePlaybackUi();
                     updatePlayButtons( true );

                     if ( blinkController != null && timeCurrentView != null ) {
                        blinkController.stop();
                        timeCurrentView.setVisibility( View.VISIBLE );
                     }
                     break;
                  case Paused:
                     updatePlayButtons( false );
                     if ( blinkController != null ) {
                        blinkController.start();
                     }
                     break;
                  // Stopped resets the progress and the time, shows play, and blanks the title
                  // unless it holds the "no track" string.
                  case Stopped:

                     if ( seekBar == null ) {
                        seekBar = (SeekBar) findViewById( R.id.seekbar );
                     }

                     if ( seekBar != null ) {
                        seekBar.setProgress( 0 );
                     }
                     setTimeText( "0:00" );
                     updatePlayButtons( false );

                     if ( blinkController != null && timeCurrentView != null ) {
                        blinkController.stop();
                        timeCurrentView.setVisibility( View.VISIBLE );
                     }

                     if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
                        setTrackTitle( "" );
                     }
                     break;

                  // Preparing takes the title from the service, shows pause, and restarts the
                  // progress at zero before any position arrives.
                  case Preparing:
                     if ( audioService != null ) {
                        setTrackTitle( audioService.getNowPlayingText() );
                     }
                     updatePlayButtons( true );

                     if ( blinkController != null && timeCurrentView != null ) {
                        blinkController.stop();
                        timeCurrentView.setVisibility( View.VISIBLE );
                     }

                     if ( seekBar != null ) {
                        seekBar.setProgress( 0 );
                     }
                     setTimeText( "0:00" );

                     break;

                  default:
                     break;
               }

               // The rows are redrawn after every state change, so each row's playback indicator
               // follows the service.
               final RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if ( adapter != null ) {
                  adapter.notifyDataSetChanged();
               }
            } else if ( "com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals( action ) ) {
               // A missing position extra counts as 0.
               if ( seekBar != null ) {
                  final int position = intent.getIntExtra( "com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0 );
                  seekBar.setProgress( position );
                  setTimeText( TimeFormatter.format( position ) );
               } else {
                  final int position = intent.getIntExtra( "com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0 );
                  setTimeText( TimeFormatter.format( position ) );
               }
            } else if ( "com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
               String trackTitle = intent.getStringExtra( "com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT" );

               // A missing or empty text shows the "no track" string.
               if ( trackTitle == null || trackTitle.length() == 0 ) {
                  trackTitle = getString( R.string.no_track );
               } else {
                  // While stopped, keep the title cleared unless it shows the "no track" text.
                  if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped ) {
                     if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
                        trackTitle = "";
                     }
                  }
               }

               setTrackTitle( trackTitle );
            } else if ( "com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals( action ) ) {
            } else if ( "com.zalrabex.music90s.radio.broadcast.ERROR".equals( action ) ) {
               // Errors replace the title text; a broadcast without a message changes nothing.
               final String error = intent.getStringExtra( "com.zalrabex.music90s.radio.extra.ERROR_MESSAGE" );

               if ( error != null ) {
                  setTrackTitle( error );
               }
            }
         }
      }
   }

   //================================================================================================

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive( Context context, Intent intent ) {
         final String action = intent.getAction();

         if ( "com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
         } else if ( "com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals( action ) ) {
         }
      }
   }

   //================================================================================================

   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive( Context context, Intent intent ) {
         final String action = intent.getAction();

         if ( "com.zalrabex.music90s.radio.Radio77476.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {

            // Whether the service should get the new list is decided before playlist is replaced,
            // because the check compares against the old list; the repeat and shuffle modes are
            // captured from the old list in the same way.
            final boolean updateServicePlaylist = audioService != null && ( audioService.getPlaylist() == null ||
                  audioService.getPlaylist().isSameAs( playlist ) );

            final Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();

            final Playlist loadedPlaylist = Radio77476_PlaylistManager.getCurrentPlaylist();

            if ( loadedPlaylist != null ) {
               playlist = loadedPlaylist;
               // Loaded and expanded lists keep the current repeat mode and get the current shuffle mode,
               // whatever the file held.
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // The sync, the redraw and the save run in that order: the index is matched to the
               // service's current track before the adapter shows it, and the file is written with
               // the carried-over modes.
               syncPlaylist( playlist );

               refreshList();

               savePlaylistFile();

               if ( updateServicePlaylist ) {
                  audioService.setPlaylist( playlist );
                  audioService.playerType = 3;
               }

               updatePlaybackUi();

               if ( audioService != null ) {
                  if ( isPlayingPlaylist() ) {
                     if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
                        if ( blinkController != null ) {
                           blinkController.start();
                        }
                     }
                  }
               }
            }

         } else if ( "com.zalrabex.music90s.radio.Radio77476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
            // A load that found no usable file falls back to expanding from the resource arrays.
            expandPlaylist();
         } else if ( "com.zalrabex.music90s.radio.Radio77476.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
            // Same handling as a load, except that the file is not saved here because the expand
            // request already asked the manager to save; the progress action is then hidden.
            final boolean updateServicePlaylist = audioService != null && ( audioService.getPlaylist() == null ||
                  audioService.getPlaylist().isSameAs( playlist ) );

            final Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();

            final Playlist loadedPlaylist = Radio77476_PlaylistManager.getCurrentPlaylist();

            if ( loadedPlaylist != null ) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncPlaylist( playlist );

               refreshList();

               if ( updateServicePlaylist ) {
                  audioService.setPlaylist( playlist );
                  audioService.playerType = 3;
               }
            }

            hideRefreshAction();

         } else if ( "com.zalrabex.music90s.radio.Radio77476.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
         } else if ( "com.zalrabex.music90s.radio.Radio77476.PlaylistManager.broadcast.ERROR".equals( action ) ) {
            // Only ERROR_EXPANDING has an effect, ending the progress display; a status name that
            // is not a PlaylistStatus makes valueOf throw.
            final String statusName = intent.getStringExtra( "com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS" );

            if ( statusName != null ) {
               final PlaylistStatus status = PlaylistStatus.valueOf( statusName );

               switch ( status ) {
                  case ERROR_EXPANDING:
                     hideRefreshAction();
                     break;

                  default:
                     break;
               }
            }
         }
      }

      /**
       * Keeps the service on the same track after the list changes. If the service list neither
       * matches the new list nor isSameAs it, the method returns and the service keeps its list.
       * Otherwise the current index is taken from the service list when its item equals the
       * service's current item, or else searched for in the new list by item and then by URI; a
       * valid result becomes the new list's index. The player state is copied and the list is
       * handed to the service.
       */
      private void syncPlaylist( Playlist playlist ) {
         if ( audioService != null && playlist != null ) {
            final Playlist servicePlaylist = audioService.getPlaylist();

            if ( servicePlaylist != null ) {
               Playlist.prepare();

               if ( !servicePlaylist.matches( Radio77476.this.playlist ) ) {
                  if ( !servicePlaylist.isSameAs( playlist ) ) {
                     return;
                  }

                  // Locate the service's current track in the new playlist.
                  int currentTrack = servicePlaylist.getCurrentIndex();

                  if ( currentTrack == -1 || !AudioItem.areSame( servicePlaylist.getItem( currentTrack ), audioService.getCurrentItem() ) ) {
                     final AudioItem currentTrackItem = audioService.getCurrentItem();
                     if ( currentTrackItem != null ) {
                        currentTrack = playlist.indexOf( currentTrackItem );

                        if ( currentTrack == -1 ) {
                           currentTrack = playlist.indexOfUri( currentTrackItem.uri );
                        }
                     } else {
                        currentTrack = -1;
                     }
                  }

                  if ( playlist.isValidIndex( currentTrack ) ) {
                     playlist.setCurrentIndex( currentTrack );
                  }
               }

               playlist.playerState = audioService.getState();
            }

            audioService.setPlaylist( playlist );
            audioService.playerType = 3;
         }
      }
   }

   // --------------------------------------------------------------------------------------------------------------------------

   final class PlaylistCacheSyncTask extends AsyncTask {
      /**
       * Reconciles cache records with the files on disk and with the service's playback, off the
       * UI thread. The activity field must be set before execute, because doInBackground reads it
       * without a check, and the task reads the activity's fields while the UI thread may change
       * them.
       */
      Radio77476 activity;

      @Override
      protected Object doInBackground( Object[] params ) {
         boolean cacheChanged = false;

         if ( activity.playlist != null && activity.audioCacheService != null ) {
            // isConnected and isDownloadAllowed decide whether cached files are kept and whether
            // queued downloads start.
            final boolean hasConnection = NetworkState.isConnected();
            final boolean hasWifi = NetworkState.isDownloadAllowed();

            if ( activity.audioService != null ) {
               final boolean playingCurrentPlaylist = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
               // When the service plays another list, the empty item stands in for its current
               // track in the comparisons.
               final AudioItem currentServiceTrack = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

               final int size = activity.playlist.size();
               for ( int i=0; i<size && !isCancelled(); i++ ) {
                  final AudioItem item = activity.playlist.getItem( i );

                  if ( item != null ) {
                     final String id = item.uri;
                     final boolean isCurrentTrack = item.isSameAs( currentServiceTrack );

                     if ( activity.audioCacheService.hasItem( id ) ) {       // If we have cache status for this item
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem( id );

                        // A cached flag is cleared unless there is a connection and the file
                        // exists. An unflagged record in DOWNLOADED state is flagged when both
                        // hold, or reset to NONE otherwise.
                        if ( cacheItem.cached ) {
                           if ( !( hasConnection && activity.isCachedFileAvailable( cacheItem.fileName ) ) ) {
                              activity.audioCacheService.setItemFlag( id, false );
                              cacheChanged = true;
                           }
                        } else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                           if ( hasConnection && activity.isCachedFileAvailable( cacheItem.fileName ) ) {
                              activity.audioCacheService.setItemFlag( id, true );
                           } else {
                              activity.audioCacheService.setItemStatus( id, CacheItem.CacheState.NONE );
                           }

                           cacheChanged = true;
                        }

                        final CacheItem.CacheState state = cacheItem.state;
                        // Queued items start downloading when downloads are allowed and the item
                        // is downloadable and not a live stream.
                        if ( hasWifi && state == CacheItem.CacheState.QUEUED ) {
                           if ( item.isDownloadable() && !item.type.isLiveStream() ) {
                              activity.audioCacheService.downloadFile( item.uri );
                           }
                        } else if ( ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING )
                              && !( playingCurrentPlaylist && isCurrentTrack ) ) {
                           // Marked as playing or streaming but not the service's current track: stop it
                           activity.audioCacheService.setItemStatus( id, CacheItem.CacheState.STOPPED );
                           cacheChanged = true;
                        }
                     }

                     // The service's current track gets its real playback status.
                     if ( playingCurrentPlaylist && isCurrentTrack ) {
                        final CacheItem.CacheState state;
                        if ( activity.audioService.isPlaying() ) {
                           state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                        } else if ( activity.audioService.isPaused() ) {
                           state = CacheItem.CacheState.PAUSED;
                        } else {
                           // A stopped service leaves the current track's record as it is.
                           continue;
                        }

                        activity.audioCacheService.setItemStatus( id, state );
                        cacheChanged = true;
                     }
                  }
               }
            } else {
               // Without a service, only the cached-flag and DOWNLOADED checks run, and records
               // already in a consistent state are skipped.
               final int size = activity.playlist.size();
               for ( int i=0; i<size && !isCancelled(); i++ ) {
                  final AudioItem item = activity.playlist.getItem( i );

                  if ( item != null ) {
                     final String id = item.uri;

                     if ( activity.audioCacheService.hasItem( id ) ) {       // If we have cache status for this item
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem( id );

                        if ( cacheItem.cached ) {
                           if ( hasConnection && activity.isCachedFileAvailable( cacheItem.fileName ) ) {
                              continue;
                           }
                           activity.audioCacheService.setItemFlag( id, false );
                        } else {
                           if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) {
                              continue;
                           }
                           if ( hasConnection && activity.isCachedFileAvailable( cacheItem.fileName ) ) {
                              activity.audioCacheService.setItemFlag( id, true );
                           } else {
                              activity.audioCacheService.setItemStatus( id, CacheItem.CacheState.NONE );
                           }
                        }

                        cacheChanged = true;
                     }
                  }
               }
            }
         }

         // The flag tells onPostExecute whether the rows need redrawing.
         return cacheChanged;
      }

      @Override
      protected void onPostExecute( Object result ) {
         Boolean cacheChanged = (Boolean) result;
         // Runs on the UI thread; a cancelled task or a run with no change leaves the list alone.
         if ( !isCancelled() ) {
            if ( cacheChanged ) {
               if ( activity.recyclerView != null ) {
                  RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                  if ( adapter != null ) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
         }
      }

      @Override
      protected void onCancelled() {
      }
   }
}
