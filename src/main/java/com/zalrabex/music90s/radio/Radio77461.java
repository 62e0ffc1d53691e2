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

// 
// Radio77461 -- Shoutcast audio stream
// 
public class Radio77461 extends AndromoActivity
                        implements View.OnClickListener,
						PlaylistAdapter.TrackClickListener,
						PlaylistAdapter.ContextMenuListener 
{

    //
    // Declarations
    //
    
    private static boolean   enabled          = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing this activity and the string "material".
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    
    // Dialog ids
    static final int         TRACK_INFO_DIALOG  = 2;
    /**
     * Dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog:
     * TRACK_INFO_GETTING is the busy dialog shown while tags or stream details are fetched, and
     * TRACK_INFO_DIALOG is the result dialog opened by showTrackInfo.
     */
    static final int         TRACK_INFO_GETTING = 3;
    
    // Request codes
    private static final int REQUEST_PERMISSION_SET_RINGTONE           = 1;
    /**
     * The three sound request codes serve both as values of permissionRequestCode and as request
     * codes for the storage permission request, so onRequestPermissionsResult can map each back to
     * a RingtoneManager type.
     */
    private static final int REQUEST_PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_SET_ALARM_SOUND        = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult resumes the pending sound request when this code comes back.
     */
    private static final int REQUEST_SETTINGS                          = 50;
    
    // Station index, set in onCreate()
    int stationIndex = -1;
    
    // Toolbar stuff
    private int              toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * the instance state and compared with the no_track string when playback stops.
     */
    private String           statusText;

    // Services, receivers etc.
    private AudioService     audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBinding is set before bindService is called so that onStart does not bind a second
     * time while a bind is in flight; onStop clears both flags after unbinding.
     */
    private boolean          serviceBound     = false;
    private boolean          serviceBinding   = false;
    /**
     * Every use checks this for null, and the download and delete menu actions fall back to
     * starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService cacheService;
    private boolean          cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private PendingLoader    cacheBinder;
    /**
     * Cancelled and dropped in onStop so that a running refresh stops touching the playlist after
     * the activity leaves the screen.
     */
    private CacheRefreshTask cacheTask;
    
    // Permission requests
    private int              permissionRequestCode = -1;
    /**
     * Together with permissionRequestCode this holds a sound request across the permission dialogs
     * and the settings screen; it stores the playlist position of the chosen item, and -1 in
     * either field means nothing is pending.
     */
    private int              pendingRingtoneType  = -1;
    
    // Track info
    TrackInfoTask            trackInfoTask;
    /**
     * Inflated once in onCreateDialog for TRACK_INFO_DIALOG; onPrepareDialog fills it and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View             trackInfoView;
    /**
     * True while the result dialog is meant to be visible; set by showTrackInfo, cleared by the
     * dialog's OK button and cancel listener, and saved so a recreated activity can show the
     * dialog again.
     */
    boolean                  showingTrackInfo;
    /**
     * Vertical scroll offset of the description area, captured in onSaveInstanceState and
     * reapplied when the dialog is prepared; showTrackInfo resets it to 0 for a new track.
     */
    int                      trackInfoScrollY;
    /**
     * These strings are what the result dialog shows; fillTrackInfo sets them, and they are saved
     * and restored so that the dialog can be redrawn after recreation without fetching again.
     */
    String                   trackInfoTitle;
    String                   trackInfoAlbum;
    String                   trackInfoArtist;
    String                   trackInfoYear;
    String                   trackInfoShoutcast;
    String                   trackInfoDescription;
    /**
     * Non-null only while a fetch for this item is pending; it is saved as "GettingTrackInfo", and
     * a restored value makes onCreate treat the dialog as open.
     */
    AudioItem                trackInfoItem;
    /**
     * Compared against a live stream's uri by isDifferentFromLastBad; when they are equal no
     * stream request is made and empty info is shown instead.
     */
    volatile String          lastBadHtml;  
    
    // Options
    private boolean          playlistExpandable;
    /**
     * When true, the first track plays once the service connects or the playlist view is set up;
     * each path that plays it clears the flag so playback starts at most once.
     */
    private boolean          autoPlayFirstTrack;
    private boolean          configRetained;
    
    // RecyclerView stuff
    protected RecyclerView   recyclerView;
    /**
     * Kept so saveListPosition and restoreScrollPosition can read and set the first visible row.
     */
    protected LinearLayoutManager layoutManager;
    
    // Refresh action, refresh indicator
    private MenuItem         refreshMenuItem;
    /**
     * Set when the refresh spinner is requested before the options menu exists;
     * onCreateOptionsMenu starts the spinner once the refresh item is found, and the flag survives
     * recreation through the saved state.
     */
    private boolean          startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it is set whenever the
     * playlist is expandable.
     */
    private boolean          needRefreshAction;
    
    // Toast, colors
    private Toast            toast            = null;
    /**
     * applyThemeColors replaces these with the theme text color or the toolbar link color before
     * the controls are tinted.
     */
    private int              textColor        = -536870913;
    private int              secondaryTextColor = -536870913;
    
    // Player type
    private PlayerType       streamMode       = PlayerType.STREAM;
    
    // Now playing, progress bar
    private Playlist         playlist;
    /**
     * Views found lazily with findViewById; onStop and playTrack null some of them, so the next
     * use looks them up again.
     */
    private TextView         trackTitleView;
    private SeekBar          progressBar;
    private TextView         currentTimeView;
    private ImageButton      playButton;
    private ImageButton      pauseButton;
    private ImageButton      stopButton;
    
    // Ringtones and sharing
    private boolean          ringtoneEnabled      = false;
    /**
     * With ringtone, notification and alarm sounds off, onCreateTrackContextMenu adds only the
     * track info and share entries.
     */
    private boolean          notificationSoundEnabled = false;
    private boolean          alarmSoundEnabled    = false;
    private boolean          shareEnabled         = true;
    private boolean          shareVisible         = true;
    
    // Blink state and handler
    private boolean          timeVisible = false;
    /**
     * Created on the main thread, so runnables posted by the track info callbacks touch dialogs
     * and views on that thread.
     */
    private final Handler    handler           = new Handler();
    
    // Display rotation
    private int              lastRotation = -1;   
    
    // Configuration
    private int              autoPlayTrack = -1;
    
    // Service connection
    private ServiceConnection audioConnection = new ServiceConnection() 
    {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) 
		{
			// The service is reached through a reference held in the binder, so audioService may
			// still be null after this line; every later step checks it before use.
			final ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
					
			updateNowPlayingUi();
            // A track that was paused before the activity reconnected gets its blinking time back,
            // since no STATE_CHANGED broadcast will arrive to start it.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
			
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
            	// An empty service gets this activity's playlist. If both hold the same playlist
            	// the service's object is adopted, so the current index and state are shared and
            	// the adapter shows the live copy. A different non-empty service playlist is left
            	// alone and keeps playing.
            	if (serviceList == null || serviceList.size() == 0) {
            		// Use local playlist
            		audioService.setPlaylist(playlist);
            		audioService.playerType = 3;
                    audioService.setAutoPlay(false);
            	}
            	else {
	                // Compare playlists
	                if (playlist.isSameAs(serviceList)) {
	                    // Use the service's playlist
	                    playlist = serviceList;
	                    // Player type 3 and no auto-play are the same values the play and track
	                    // actions send, so the service is configured the same way on every path.
	                    audioService.playerType = 3;
	                    audioService.setAutoPlay(false);
	                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	                    if (adapter != null) {
	                    	adapter.setPlaylist(serviceList);
	                    }
	                }
            	}
                
                // Play requested track
                if (autoPlayTrack >= 0) {	                    
                    // autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra; it is
                    // played once and cleared, first-track auto-play is cancelled, and the early
                    // return keeps track 0 from starting as well.
                    playTrack(autoPlayTrack);
                    	                    
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                    return;
                }
                // Runs only when no explicit track was requested.
                if (autoPlayFirstTrack) {                
                    playTrack(0);
                    autoPlayFirstTrack = false;
                }
            }
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) 
		{
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // drops it.
            serviceBound = false;
		}
	};
	
    // Audio cache service connection
    private ServiceConnection cacheConnection = new ServiceConnection() 
    {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) 
		{
			// As with the audio connection, the service is reached through the binder's reference.
			final ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			
			// The cache service is pointed at its shared data file and then preloads this
			// station's own cache file.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preload("Radio77461_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) 
		{
    	    // cacheBinder is dropped together with the flag so that nothing keeps using the lost
    	    // connection.
    	    cacheBound = false;
    	    cacheBinder = null;
		}
	};
	
	// Blink helper
	private BlinkController blinkHelper = new BlinkController(new Runnable()
		{
			@Override
			public final void run()
			{         
				// Each run flips the time view between shown and hidden; timeVisible starts false,
				// so the first run hides the time, the second shows it, and so on while the blink
				// controller keeps calling.
				if (currentTimeView != null) { 
					currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
					timeVisible = !timeVisible;
				}
			}
		});
		
	// Current time updater for progress bar
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run() 
		{
			// Reads the service position, shows it, and schedules itself again one second later
			// only while the service is playing, so the chain ends by itself once playback stops
			// or pauses.
			if (audioService != null) {
				if (progressBar != null) {
					final int time = audioService.getPosition();
					// -1 means the service has no position yet, so the time shows "0:00" instead
					// of a formatted value.
					if (time != -1) {
						progressBar.setProgress(time);
						setCurrentTime(TimeFormatter.format(time));
					}
					else {
						progressBar.setProgress(time);
						setCurrentTime("0:00");
					}
					// progressBar.postDelayed runs the updater on the UI thread of the bar's view.
					if (audioService.isPlaying()) { 
						progressBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					// Update current time if we don't have a progress bar
					final int time = audioService.getPosition();
					// Without a bar only the time label updates; setCurrentTime has already looked
					// up currentTimeView here, so the postDelayed below uses that view.
					if (time != -1) {
						setCurrentTime(TimeFormatter.format(time));
					}
					else {
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) { 
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	
	//
	// Classes
	//
    public class PlaylistManagerReceiver extends BroadcastReceiver 
    {
        /**
         * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the
         * local one, a missing saved playlist starts an expansion, and an expansion error stops
         * the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            final String action = intent.getAction();
            String status;
            
            if ("com.zalrabex.music90s.radio.Radio77461.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	// Worked out before the playlist is replaced, so it compares the service with the
            	// old local playlist; it is also true when the service has no playlist at all.
            	boolean equalServicePlaylist = false;
            	if (audioService != null) {
                    equalServicePlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
            	}
            	// Shuffle and repeat are read from the old playlist here and copied onto the new
            	// one below, so a reload keeps the user's modes.
            	final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getPlaylistMode();
        	
                // Static slot shared with the manager, the same slot that expandPlaylist and
                // savePlaylist fill.
                Playlist manager = Radio77461_PlaylistManager.getCurrentPlaylist();
                if (manager != null) 
                {
                    playlist = manager;
                    
                    // Playlist options
                    playlist.repeatMode = repeat;
                    // syncServicePlaylist keeps the service's current track when the new playlist
                    // matches it, then hands the playlist to the service.
                    playlist.shuffleMode = shuffle;
                    
                    syncServicePlaylist(playlist);
                    
                    updatePlaylistView();
                    // The reloaded playlist, with its carried-over modes, is written back through
                    // the manager.
                    savePlaylist();                    
                    
                    // If there is a service, set the track
                    if (equalServicePlaylist) {
                        // Only a service that was on the old local playlist, or had none, is
                        // switched to the new one.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                	// As on connect, a paused track gets its blink back after the playlist is
                	// swapped.
                	updateNowPlayingUi();
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                        	blinkHelper.start();
                        }
                    }
                }
            } 
            else if ("com.zalrabex.music90s.radio.Radio77461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) 
            {
                // No saved playlist could be loaded, so one is expanded from the resource arrays;
                // expandPlaylist also starts the spinner.
                expandPlaylist();
            } 
            else if ("com.zalrabex.music90s.radio.Radio77461.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) 
            {
            	// Same as the loaded case but without saving here, because expandPlaylist already
            	// asks the manager to save after expanding, and without refreshing the now-playing
            	// UI.
            	boolean equalServicePlaylist = false;
            	if (audioService != null) {
                    equalServicePlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
            	}
            	final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getPlaylistMode();
        	
                Playlist manager = Radio77461_PlaylistManager.getCurrentPlaylist();
                if (manager != null) 
                {
                    playlist = manager;
                    
                    // Playlist options
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    
                    syncServicePlaylist(playlist);
                    
                    updatePlaylistView();
                    
                    // If there is a service, set the track
                    if (equalServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no playlist came back, so the spinner started by expandPlaylist
                // always stops.
                hideRefreshIndicator();
            } 
            else if (!"com.zalrabex.music90s.radio.Radio77461.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zalrabex.music90s.radio.Radio77461.PlaylistManager.broadcast.ERROR".equals(action)) 
            {
                // The status extra is converted with PlaylistStatus.valueOf, which throws
                // IllegalArgumentException for a string that is not an enum name.
                status = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                if (status != null) {
                	final PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                    // Only a failed expansion needs handling: the spinner is stopped and the list
                    // keeps what it had.
                    case ERROR_EXPANDING:
                    	hideRefreshIndicator();
	                    break;                    
                    default:
                        break;
                    }
                }
            }
        }
    }
 
    
    // AudioService receiver class
    public class AudioServiceReceiver extends BroadcastReceiver 
    {
        /**
         * Turns AudioService broadcasts into UI changes; every action is ignored unless the
         * service holds this activity's playlist.
         */
        @Override
        public void onReceive (Context context, Intent intent) 
        {
            String action = intent.getAction();

            // Events for another playlist played by the same service must not change this
            // station's title, time or buttons.
            if (!isPlaylistPlaying()) {
            	return;
            }
            
            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing or unknown state string, so the service must
                // send one of the PlaybackState names.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) 
                {
                // While preparing, the service title is shown, the pause button takes the place of
                // play, the blink stops with the time left visible, and the time resets to "0:00".
                case Preparing:
                	if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                	}
                    updateControlButtons(true);
                    // The blink only stops when the time view exists, because the blink runnable
                    // only toggles that view.
                    if (blinkHelper != null) {
                    	if (currentTimeView != null) {
		                    blinkHelper.stop();
		                    currentTimeView.setVisibility(View.VISIBLE);
                    	}
                    }
                    if (progressBar != null) {
                        progressBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                    
                case Stopped:
	                // onStop nulls progressBar, so it is looked up again to reset it to 0.
	                if (progressBar == null) {
	                    progressBar = (SeekBar)findViewById(R.id.seekbar);
	                }
                    if (progressBar != null) {
                        progressBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updateControlButtons(false);
                    if (blinkHelper != null) {
                    	if (currentTimeView != null) {
		                    blinkHelper.stop();
		                    currentTimeView.setVisibility(View.VISIBLE);
                    	}
                    }
                    // When stopped, any track title is cleared, but the no_track message is kept
                    // so it stays on screen.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    	setTrackTitle("");
                    }
                    break;
                case Playing:
                    updateNowPlayingUi();
                    updateControlButtons(true);
                    if (blinkHelper != null) {
                    	if (currentTimeView != null) {
		                    blinkHelper.stop();
		                    currentTimeView.setVisibility(View.VISIBLE);
                    	}
                    }
                    break;
                // Paused keeps the position shown and makes the time blink until a later Playing,
                // Preparing or Stopped state stops it.
                case Paused:
                    updateControlButtons(false);
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                    break;
                default:
                    break;
                }
                
                // Every row is redrawn so that each row shows the new playback state; recyclerView
                // is set in onCreate before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }
            }
            else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action))
            {
                // SEEK_POSITION defaults to 0, which displays as "0:00" in both branches.
                if (progressBar != null) {
                    int time = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(time);
                    setCurrentTime(TimeFormatter.format(time));
                } else {
                    int time = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(time));
                }
            }
            else if("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) 
            {
                final String newNowText = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");

                String nowText;
                // An empty or missing text shows the no_track string; for example a stopped
                // service sending "Song A" while the title reads "Song B" leaves the title blank,
                // while a title of no_track lets "Song A" through.
                if (newNowText == null || newNowText.length() == 0) {
                    nowText = getString(R.string.no_track);
                }
                else {
                	nowText = newNowText;
                	if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
    	                	nowText = "";
                        }                	                        
                	}                        
                }
                setTrackTitle(nowText);                    	
            }
            else if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)) {
            	// Nothing to do on a track change
            }
            else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) 
            {
                // A null error message leaves the current title unchanged.
                String error = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive (Context context, Intent intent) 
        {
        }
    }

    // SetRingtoneService receiver
    public class SetRingtoneReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive (Context context, Intent intent) 
        {
            final String action = intent.getAction();
            if (!"com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

	// Refreshes the cache state of the playlist items
	final class CacheRefreshTask extends AsyncTask
	{
		Radio77461 activity;
		
		/**
		 * No cleanup is needed on cancel, because the cache states are updated in place during the
		 * loop.
		 */
		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
    	protected final Object doInBackground(Object[] params)
		{       			
			// Set whenever an item's cache state is changed; onPostExecute redraws the list only
			// when it is true.
			boolean changed = false;
	        
	        // Nothing is checked unless both a playlist and the cache service are available.
	        if (activity.playlist != null && activity.cacheService != null) {
	            // A cached copy counts only while the network is reported connected, and queued
	            // downloads start only when isDownloadAllowed says so.
	            final boolean networkAvailable = NetworkState.isConnected();
	            final boolean wifiAvailable = NetworkState.isDownloadAllowed();
	            
	        	if (activity.audioService != null) {
		        	final boolean equalServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
		        	// When the service plays a different playlist, the empty item stands in for
		        	// its current item, so no row here matches it.
		        	final AudioItem serviceItem = equalServicePlaylist ? 
		        			activity.audioService.getCurrentItem() : AudioItem.empty();
		        	final int len = activity.playlist.size();

		        	// isCancelled is checked on every item so that cancel(true) from onStop stops
		        	// the loop between items.
		        	for (int i = 0; i < len && !isCancelled(); i++) {
				        AudioItem item = activity.playlist.getItem(i);
				        if (item != null) {
				            String url = item.uri;
	
            				boolean equalServiceItem = item.isSameAs(serviceItem);
            				
				            // Check on cached item status
				            if (activity.cacheService.hasItem(url)) {
				            	// A cached item whose file is gone, or that is seen while offline,
				            	// loses its cached flag.
				            	CacheItem citem = activity.cacheService.getCacheItem(url);
				            	if (citem.cached) {
				            		// A cached file only counts while the network is up and the file exists
				            		boolean valid = networkAvailable && activity.isCachedFilePresent(citem.fileName);
				            		// Only a change to the flag counts, so a valid cached item
				            		// leaves changed untouched.
				            		if (!valid) {
				            			activity.cacheService.setItemFlag(url, false);
				            			changed = true;
				            		}
				            	}
				            	else if (citem.state == CacheItem.CacheState.DOWNLOADED) {
				            		// A finished download becomes cached when its file exists and
				            		// the network is up, and otherwise falls back to NONE; either
				            		// way the row changes.
				            		boolean valid = networkAvailable && activity.isCachedFilePresent(citem.fileName);
				            		if (valid) {
				            			activity.cacheService.setItemFlag(url, true);
				            		}
				            		else {
				            			activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
				            		}
				            		changed = true;
				            	}
				            	
					            // The state read here decides between starting a queued download
					            // and clearing a playing or streaming mark.
					            final CacheItem.CacheState status = citem.state;
					            // If Wi-Fi is available, download queued items
					            if (wifiAvailable && status == CacheItem.CacheState.QUEUED) {
						            // Live streams and items that cannot be downloaded stay
						            // queued.
						            if (item.isDownloadable() && !item.type.isLiveStream()) {
					                	activity.cacheService.downloadFile(item.uri);
						            }		            	
					            }
					            // When the audio service is no longer playing or streaming the item, set the item status to stopped
					            else {
                					// An item still marked playing or streaming is set to STOPPED
                					// once the service is on another item or another playlist.
                					if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)) {
                						if (!equalServicePlaylist || !equalServiceItem) {
                                			activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
        				            		changed = true;
                						}
                					}
					            }
				            }
				            
				            // Look for a playing (streaming) or paused item
		                	if (equalServicePlaylist && equalServiceItem) {
			                	// The service's current item in this playlist is marked STREAMING
			                	// or PLAYING while playing, or PAUSED while paused, and a stopped
			                	// service leaves its state as it is.
			                	if (activity.audioService.isPlaying()) { 
			                		if (activity.audioService.isStreaming()) {
			                			activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
					                	changed = true;
			                		}
			                		else {
			                			activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
				                		changed = true;
			                		}
			                	}
			                	else if (activity.audioService.isPaused()) {
			                		activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
			                		changed = true;
			                	}
			                }
				        }
				    }			
	        	}
	        	else {
	        		// Without an audio service only the cached flags and finished downloads are
	        		// checked; playback marks are left alone.
	        		final int len = activity.playlist.size();
		        	for (int i = 0; i < len && !isCancelled(); i++) {
				        AudioItem item = activity.playlist.getItem(i);
				        if (item != null) {
				            String url = item.uri;
	
				            // Check on cached item status
				            if (activity.cacheService.hasItem(url)) {
				            	CacheItem citem = activity.cacheService.getCacheItem(url);
				            	if (citem.cached) {
				            		boolean valid = networkAvailable && activity.isCachedFilePresent(citem.fileName);
				            		if (!valid) {
				            			activity.cacheService.setItemFlag(url, false);
				            			changed = true;
				            		}
				            	}
				            	else if (citem.state == CacheItem.CacheState.DOWNLOADED) {
				            		boolean valid = networkAvailable && activity.isCachedFilePresent(citem.fileName);
				            		if (valid) {
				            			activity.cacheService.setItemFlag(url, true);
				            		}
				            		else {
				            			activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
				            		}
				            		changed = true;
				            	}
				            }
					    }
					}
	        	}		        
	        }
		    else if (activity.playlist != null) {
		        AudioCacheService service = activity.cacheService;
		    }
    		
		    return changed;
	    }
		
		@Override
	    protected final void onPostExecute(Object result)
	    {
			// doInBackground always returns a Boolean, so this cast and unboxing hold; a cancelled
			// task never touches the adapter.
			Boolean bresult = (Boolean)result;
	        if (!isCancelled() && bresult.booleanValue() && activity.recyclerView != null) {
	        	RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	        	if (adapter != null) {
	        	    adapter.notifyDataSetChanged();
	        	}
	        }
	    }
	}
	
    //
    // AndromoActivity interface methods
    //
    
    /**
     * Get the array of parent activity class names.
     * 
     * @return String[] The array of activity class names
     */
    @Override
    public String[] getParentClassNamesArray()
    {
    	return getResources().getStringArray(R.array.activity_000_classes); 
    }

    /**
     * Get the name of the activity for analytics.
     *
     * @return The activity name
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
    	return getString(R.string.Radio77461_activity_title);
    }

    /**
     * Get the type of the activity for analytics.
     *
     * @return The activity type
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
    	return "Radio"; 
    }
    
    /**
     * Determine whether the activity handles its own custom color
     *
     * @return True if custom color
     */
    @Override
    protected boolean getHandleCustomWindowColor() 
    {
    	return false;
    }
    
    /**
     * Determine whether the parent activity is reachable 
     *
     * @return True if the parent is reachable
     */
    @Override
    protected boolean isParentReachable()
    {
    	return parentChecker.isReachable(this, "material");
    }
    
    /**
     * Is this a detail activity
     *
     * @return true if a detail activity
     */
    @Override
    protected boolean isDetailActivity()
    {
    	return false;
    }
    
    /**
     * Is the toolbar enabled
     *
     * @return true if the toolbar is enabled
     */
    @Override
    protected boolean isToolbarEnabled()
    {
    	return true;
    }
  
 
    //
    // Other public methods
    //

	// Receive Activity results
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	// Only the write-settings screen result matters here; if the permission is now granted the
    	// saved request continues with the storage permission step, otherwise the pending request
    	// is dropped.
    	if (requestCode == REQUEST_SETTINGS) {
            if (canWriteSettings()) {
                // Get the permission and item
                if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                    handleStoragePermission(permissionRequestCode, pendingRingtoneType);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
    	}
    	// Other request codes, and this one after it is handled, still reach the superclass.
    	super.onActivityResult(requestCode, resultCode, data);
    }
     
    //
    // Event handlers (mostly overridden)
    //

	/* (non-Javadoc)
	 * Back press handler
	 */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();    
    }
	    
	/* (non-Javadoc)
	 * Click handler specialized for Radio77461 UI
	 */
    @Override
    public void onClick(View view) 
	{   
    	// Each control sends an intent action to the audio service; prev and next work on the
    	// local playlist when the service is not on it.
    	if (view != null) 
		{
	    	final int id = view.getId();
	        // The service gets the local playlist first, then the play action with the local
	        // current index, or 0 without a playlist, and player type 3.
	        if (id == R.id.play) {
		    	if (audioService != null) {
	        		audioService.setPlaylist(playlist);
	        		audioService.playerType = 3;
	                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	                i.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
	                i.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
	                startService(i);

	                getEventName();
	                getActivityTitleForAnalytics();
	        	}
	        }
	        else if (id == R.id.pause) {
		    	// Pause and stop do nothing until the service is connected.
		    	if (audioService != null) {
	                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	                startService(i);
		    	}
	        }
	        else if (id == R.id.stop) {
		    	if (audioService != null) {
	                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                startService(i);
		    	}
	        }
	        else if (id == R.id.prev) {
        		// When the service is on this playlist it moves the track itself; otherwise only
        		// the local current index moves and the list is redrawn so the new current row
        		// shows.
        		if (isPlaylistPlaying()) {
                	Intent i = new Intent(audioService.getPreviousAction(), null,
                				this, audioService.getClass());
                	startService(i);
					return;
                }
        		else if (playlist != null) {
        			playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        	if (adapter != null) {
		        		adapter.notifyDataSetChanged();
		        	}
					return;
                }
        		
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        }
	        else if (id == R.id.next) {
        		// Same as prev, with MANUAL as the reason passed to the playlist.
        		if (isPlaylistPlaying()) {
                	Intent i = new Intent(audioService.getNextAction(), null,
                				this, audioService.getClass());
                	startService(i);
					return;
                }
        		else if (playlist != null) {
        			playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        	if (adapter != null) {
		        		adapter.notifyDataSetChanged();
		        	}
					return;
                }
        		
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        }
	        else if (id == R.id.indicator_shuffle) {
	        	// Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button
	        	// toggles between the two.
	        	if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
	        }
	        else if (id == R.id.indicator_repeat) {
            	// Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
            	// OFF, and shows a toast for the new mode.
            	Playlist.RepeatMode repeat = getRepeatMode();
            	
				// Cycle through repeat modes on tap
				switch (repeat) {
        		case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK,	getString(R.string.repeating_current_song));	break;
        		case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 	getString(R.string.repeating_all_songs));		break;
        		case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, 		getString(R.string.repeat_is_off));			break;
        		default: break;
				} 
	        }
    	}
    }
    
    /* (non-Javadoc)
	 * Context menu create handler
	 */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// Entries are added only for a valid position; the group id picks the action in
		// onContextItemSelected and the item id carries the playlist position.
		if (playlist != null && playlist.isValidIndex(position)) {
	        AudioItem item = playlist.getItem(position);

	        if (item != null) {
				menu.setHeaderTitle(item.title);
				// Group 6 opens track info and is added only when the item itself could be read.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
	        
            // The ringtone entry needs a device that reports a phone type, because a ringtone
            // means nothing without calls.
            if (ringtoneEnabled && hasTelephony()) {
			    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
			    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
			    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Group 4 shares the track as text.
            if (shareEnabled) {
			    menu.add(4, position, 0, R.string.audio_context_menu_share);
			}       
		}
	}

    
	/* (non-Javadoc)
	 * Context item selected handler
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		// The item id is the playlist position set in onCreateTrackContextMenu. -1 is passed on to
		// super.
		final int position = item.getItemId();
		// Every item added by onCreateTrackContextMenu carries a position as its id; an id of -1
		// goes straight to the superclass.
		if (position != -1) {
			
			Intent intent = null;
			
			// Groups 1 to 6 match onCreateTrackContextMenu; groups 11 to 19 handle download, play,
			// pause, stop and cache actions, and any other group goes to the superclass.
			switch (item.getGroupId()) {
			// Groups 1 to 3 check the write-settings permission first; with it they go to the
			// storage permission step, and without it they ask the user to open the settings
			// screen, which leads back to onActivityResult.
			case 1: // Ringtone
        		if (ringtoneEnabled) {
					if (canWriteSettings()) {
		                handleStoragePermission(REQUEST_PERMISSION_SET_RINGTONE, position);
					}
					else {
	                    requestWriteSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, position);
					}
        		}
				break;
			case 2: // Notification sound
        		if (notificationSoundEnabled) {
					if (canWriteSettings()) {
		                handleStoragePermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, position);
					}
					else {
	                    requestWriteSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, position);
					}
        		}
				break;
			case 3: // Alarm sound
        		if (alarmSoundEnabled) {
					if (canWriteSettings()) {
		                handleStoragePermission(REQUEST_PERMISSION_SET_ALARM_SOUND, position);
					}
					else {
	                    requestWriteSettingsPermission(REQUEST_PERMISSION_SET_ALARM_SOUND, position);
					}
        		}
				break;
			// The share text comes from the item's tags, and the station name is used when that
			// text is empty.
			case 4: // Share
        		if (shareEnabled) {
        		    if (playlist != null) {
                		AudioItem audioItem = playlist.getItem(position);
		        		if (audioItem != null) {
                			// buildListeningText adds the artist, album and year, plus the uri for
                			// remote items.
                			String listeningText = buildListeningText(audioItem);
		                    if (listeningText.length() == 0) {
		                        listeningText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
		                    }
	    	            	intent = new Intent(android.content.Intent.ACTION_SEND);
	    	                intent.setType("text/plain");
	    	                intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
		                }
		                else {
		                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
		                    toast.show();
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
			// The item is remembered before the busy dialog opens, because onPrepareDialog starts
			// the fetch from trackInfoItem.
			case 6: // Track info
				if (playlist != null) {
                	AudioItem audioItem = playlist.getItem(position);
	                if (audioItem != null) {
	                	trackInfoItem = audioItem;
	                	showDialog(TRACK_INFO_GETTING);
	                }
    			}				
				break;
			// The track is downloaded first; the cache service then fires a PendingIntent that
			// tells AudioService to play this position. The intent also carries the playlist id,
			// the manager's action prefix, the title and a load intent, so the service can reload
			// the saved playlist if needed.
			case 11: // Download and play
				if (playlist != null) {
		    		AudioItem trackItem = playlist.getItem(position);
			    	if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
		    			// Fresh request codes keep PendingIntents apart, since Android treats two
		    			// PendingIntents whose intents differ only in extras as the same one.
		    			final int requestCode = IdGenerator.nextId();
		                final Playlist pl = playlist;
		                final String title = trackItem.title;
		                
	                	// Player type 3 matches what the other play paths send.
	                	Intent callbackIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
			        	callbackIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
                        callbackIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
		                if(pl != null) {
		                	callbackIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", pl.id);
		                }
		                callbackIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio77461_PlaylistManager.getActionPrefix());
		                if (title != null && !title.isEmpty()) {
		                	callbackIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
		                }
		                // The load intent reads the same JSON file that loadPlaylist and
		                // savePlaylist use.
		                intent = Radio77461_PlaylistManager.createLoadIntent(this, "Radio77461_playlist.json");
				        PendingIntent loadIntent = PendingIntent.getService(this,
			            		IdGenerator.nextId(), intent, 0);
		                callbackIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT", loadIntent);
		                // Flags 0 means neither FLAG_UPDATE_CURRENT nor FLAG_CANCEL_CURRENT is
		                // set; the unique request code from IdGenerator is what keeps this
		                // callback apart from earlier ones.
		                final PendingIntent callback = PendingIntent.getService(this, requestCode, callbackIntent, 0);
		                if (callback != null) {
	                		// Callback to the audio service when the track is cached, and tell it to start playing
			            	if (cacheService != null) {
								// Set download request
			                	cacheService.download(trackItem.uri, false, true, callback);
			            	}
			            	else {
	                        	// With no bound cache service the download request is sent as an
	                        	// intent, with auto-play and the callback set in extras.
	                        	Intent cacheIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								// File to download
	        	                cacheIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", trackItem.uri);
								// Autoplay item when download is complete
	        	                cacheIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
								// Callback when download is complete
	        	                cacheIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", callback);
			                	startService(cacheIntent);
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
			// A plain download with no auto-play; live streams and items that cannot be downloaded
			// are skipped.
			case 12: // Download audio
		    	if (playlist != null) {
		    		AudioItem trackItem = playlist.getItem(position);
			    	if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
		            	// The intent path is used when the service is not bound, so the download
		            	// still starts.
		            	if (cacheService == null) {
                        	Intent cacheIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							// File to download
        	                cacheIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", trackItem.uri);
							// Don't autoplay item when download is complete
        	                cacheIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
		                	startService(cacheIntent);
			            }
		            	else {
		                	// Set download request
			            	cacheService.downloadFile(trackItem.uri);
		            	}
                	}
		    	}
				break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13: // Cancel download item
		    	if (playlist != null && cacheService != null) {
		    		AudioItem trackItem = playlist.getItem(position);
			    	if (trackItem != null) {
	                	// Cancel download request
		            	cacheService.cancelDownload(trackItem.uri);
			    	}
		    	}
				break;
			// Both groups start the chosen track right away through playTrack.
			case 14: // Play item on next call to play/next
			case 15: // Play item now
                playTrack(position);
                
                getEventName();
                getActivityTitleForAnalytics();
				break;
			// Pause only acts when the service holds this playlist and the chosen row is its
			// current track, so pausing another row does nothing.
			case 16: // Pause
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				    	audioService.playerType = 3;
				        audioService.setAutoPlay(false);
		    			Intent i = new Intent(audioService.getPauseAction(), null,
		                			this, audioService.getClass());
		    			startService(i);
					}
				}
				break;
			case 17: // Stop
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				    	audioService.playerType = 3;
				        audioService.setAutoPlay(false);
		    			Intent i = new Intent(audioService.getStopAction(), null,
        		                	this, audioService.getClass());
        		    	startService(i);
					}
				}
				break;
			// If the chosen row is the service's current track, playback stops before the cached
			// size is set to 0, and then the list is redrawn.
			case 18: // Clear the cached size of the item
				if (audioService != null && playlist != null) {
					boolean cacheChanged = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				    	audioService.playerType = 3;
				        audioService.setAutoPlay(false);
				        audioService.stopPlayback();
		            	if (cacheService != null) {
		                    cacheService.setItemSize(playlist.getUri(position), 0);
		                }
		            	cacheChanged = true;
					}
					else if (cacheService != null) {
	                    // For any other row only the cached size is reset, and only when the cache
	                    // service is bound.
	                    cacheService.setItemSize(playlist.getUri(position), 0);
		            	cacheChanged = true;
					}
		        	if (cacheChanged) {
			    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
			        	if (adapter != null) {
			        		adapter.notifyDataSetChanged();
			        	}
		        	}
				}
				break;
			// As with downloads, the delete is sent as an intent when the cache service is not
			// bound.
			case 19: // Delete item from cache
		    	if (playlist != null) {
		    		AudioItem trackItem = playlist.getItem(position);
			    	if (trackItem != null) {
		            	if (cacheService == null) {
                        	Intent cacheIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							// File to delete
        	                cacheIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", trackItem.uri);
		                	startService(cacheIntent);
			            }
		            	else {
		                	// Set delete request
				        	cacheService.deleteCachedFile(trackItem.uri);
		            	}
			    	}
		    	}
				break;
			default:
				return super.onContextItemSelected(item);
			}
            
            // Every group handled above reports the event as consumed, even when it ended up doing
            // nothing.
            return true;
		}
	
    	return super.onContextItemSelected(item);
	}	

    /* (non-Javadoc)
	 * onCreate method specialized for Radio77461 UI
	 */
    @Override
    public void onCreate(Bundle savedInstanceState)
	{
		// This local copy holds the restored dialog state so the playlist load below can choose
		// its maximum age; the field of the same name is set from the same value.
		boolean showingTrackInfo = false;    	

		super.onCreate(savedInstanceState);
		
		// Must be set before onStart, which registers every receiver with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
	  	// Set custom title
      	setToolbarTitle(R.string.Radio77461_activity_title);    	
        
    	// The control bar is a ViewStub that is inflated once; if inflating returns null the stub
    	// is hidden so no empty space is left.
    	final ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
    	if (controls != null) {
		    controls.setLayoutResource(R.layout.radio_controls);
		    // With View.NO_ID the inflated root keeps the id from its own layout.
		    // onToolbarSwatchReady later looks it up as R.id.music_controls.
		    controls.setInflatedId(View.NO_ID);
		    View inflated = controls.inflate();
			if (inflated == null) {
		    	controls.setVisibility(View.GONE);
			}
    	}

        // The buttons are found after the stub is inflated, since they live in the inflated
        // controls layout.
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

        // RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // recyclerView is assumed to exist in the audio_main layout; later code uses it without a
        // null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// Get the station index
        if (stationIndex == -1) {
        	// Without a set station index the default one is used; it feeds the station name in
        	// share texts.
        	stationIndex = StationNames.getDefaultIndex(this);
        }
    	
    	// A saved state restores the track info dialog, the title, the menu state and the
    	// expandable flag.
    	if (savedInstanceState != null) {
		    // Track info
		    showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		    this.showingTrackInfo = showingTrackInfo; 
		    // The key must match the one written in onSaveInstanceState.
		    lastBadHtml = savedInstanceState.getString("LastBad7Html");
		    trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
		    // A pending fetch means the busy dialog was up, so the dialog is treated as showing.
		    if (trackInfoItem != null) {
			    showingTrackInfo = true;
		    }
		    trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
		    trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
		    trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
		    trackInfoYear = savedInstanceState.getString("TrackInfoYear");
		    trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		    trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		    trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

	        // Track title
	        statusText = savedInstanceState.getString("StatusText");
	        // The restored title is shown right away, before the service reconnects.
	        if (statusText != null) {
	            setTrackTitle(statusText);
	        }

            // Options menu
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Restored so onCreateOptionsMenu rebuilds the refresh action and its spinner as they
            // were.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            // Playlist
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}	    	    

	  	// Check for relevant intent stuff
	  	Intent intent = getIntent();
	  	// Extras are read only on a fresh start, so recreating the activity does not replay
	  	// auto-play.
	  	if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
	    }
	  	
      	// First-track auto-play is off at start; only the AutoPlayTrack extra triggers playback.
      	autoPlayFirstTrack = false;
       	          
		// Initialize playlist
        if (!Radio77461_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist goes through the playlist manager and arrives by broadcast;
            // any other playlist is built here at once from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77461_track_types, R.array.Radio77461_track_files);
            if (playlistExpandable) {
            	needRefreshAction = true;
				// 86400000 ms is one day, the maximum age passed for the saved playlist; a
				// restored track info dialog passes 0 instead.
				loadPlaylist((!this.showingTrackInfo && !showingTrackInfo) ? 86400000L : 0L);
			}
            else {
	            // Create playlist from resources
		  		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		  		// The expander's path is the same one expandPlaylist uses.
		  		pe.path = "Radio77461/radio_playlist_406541_432666_77461";
	    		pe = pe.addTracks(this, R.array.Radio77461_track_files, R.array.Radio77461_track_titles, R.array.Radio77461_track_descriptions, R.array.Radio77461_track_types);
	  	        pe.source = Playlist.PlaylistSource.AUTOMATIC;
	  	        pe.shuffleMode = getPlaylistMode();
	  	        pe.repeatMode = Playlist.RepeatMode.OFF;
	  	        pe.ownerClassName = this.getClass().getName();
	  	        
	  	        // Shuffle comes from getPlaylistMode and repeat starts OFF before the list is
	  	        // shown.
	  	        playlist = pe.build();	                
 	       		updatePlaylistView();
            }        
        } else {
	  		// While the manager is busy its result arrives through PlaylistManagerReceiver; only a
	  		// fresh start works out the expandable flag, because a restored state already holds
	  		// it.
	  		if (savedInstanceState == null) {
	            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77461_track_types, R.array.Radio77461_track_files);
	            needRefreshAction = playlistExpandable;
	  		}
         	// The spinner is shown only for an expansion, not for a load or save.
         	if (Radio77461_PlaylistManager.isExpanding(this)) {	
	            showRefreshIndicator();
			}        
        }
        
    	// Volume keys adjust the music stream while this screen is in front.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
                     
        // Determine screen rotation
        Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The display rotation is recorded for the screen's orientation state.
        if (disp != null) {
        	lastRotation = disp.getRotation();
        }
        
	  	// -1 means there is no toolbar color yet, so applyThemeColors takes colors from the theme.
	  	applyThemeColors(-1);
    }


	/* (non-Javadoc)
	 * Dialog creation
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
		// The result dialog is built once; OK and cancel both clear showingTrackInfo so saved
		// state does not bring the dialog back.
		case TRACK_INFO_DIALOG:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
						
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
			{
				@Override
				public final void onClick(DialogInterface dialog, int which) 
				{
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
	    // The busy dialog spins without end; cancelling it stops the fetch and removes the dialog,
	    // so the next showDialog builds a fresh one and onPrepareDialog starts a new fetch.
	    case TRACK_INFO_GETTING:
	    	ProgressDialog progressDialog = new ProgressDialog(this);
	    	dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
    		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
    		{
    	        @Override
    	        public final void onCancel(DialogInterface dialog) 
    	        {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
			            // removeDialog discards the dialog, so onCreateDialog runs again on the
			            // next showDialog.
			            removeDialog(TRACK_INFO_GETTING);
					}
    	        }
    	    });
			break;		
		default:
			// Unknown ids go to the superclass.
			return super.onCreateDialog(id);
		}
		
		return dialog;
	}

	
	/* (non-Javadoc)
	 * Options menu create handler specialized for Radio77461 UI
	 */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	final MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.radio_list_options_menu, menu);
    	
        // When shown, share is always an action button with its own icon; otherwise it is removed
        // from the menu.
        if (shareVisible) {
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
        
        // Support non-sectioned playlist refresh
        if (needRefreshAction) {
            // The refresh item is kept for show and hide of the spinner, and a spinner requested
            // before the menu existed starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
	    	if (startProgressWhenReady) {
	    		showRefreshIndicator();
	    	}
        } 
        else {
            // Without a refresh action the item is removed and the reference is cleared, so the
            // spinner calls do nothing.
            refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
        
        // The superclass gets the inflater as well as the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /* (non-Javadoc)
	 * Ad load handler specialized for Radio77461 UI
	 */
    @Override
    public void onDelayedAdLoad()
    {
    	super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
	
	/* (non-Javadoc)
	 * Destroy handler specialized for Radio77461 UI
	 */
    @Override
    public void onDestroy() 
    {
    	// A running fetch is cancelled so that its result does not post dialogs to a destroyed
    	// activity.
    	if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
    	}
        trackInfoItem = null;
    	
    	// Dropping the service reference keeps later callbacks from using it after destruction.
    	audioService = null;
    	
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * Options item select handler which specializes for Radio77461 UI
	 */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed;
        Intent intent;

    	switch (item.getItemId()) {
        // This screen has no current-track jump, so it only shows a toast.
        case R.id.goto_current_track:
    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    		processed = true;
            break;
        // The list position is saved first so the re-expanded playlist can scroll back to it.
        case R.id.refresh:
	    	saveListPosition();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			processed = true;
        	break;
        // Shuffle items return false, so the superclass also sees them after the mode is set.
        case R.id.shuffle_mode_off:
        	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        	processed = false;
            break;
        case R.id.shuffle_mode_on:
        	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        	processed = false;
            break;
        // Repeat items count as handled only when a playlist exists to change.
        case R.id.repeat_mode_off:
        	if (playlist != null) {
	        	setRepeatMode(Playlist.RepeatMode.OFF, null);
	        	processed = true;
        	}
        	else {
        		processed = false;
        	}
            break;
        case R.id.repeat_mode_single:
        	if (playlist != null) {
	        	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	        	processed = true;
        	}
        	else {
        		processed = false;
        	}
            break;
        case R.id.repeat_mode_all:
        	if (playlist != null) {
	        	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	        	processed = true;
        	}
        	else {
        		processed = false;
        	}
            break;
        // Stop is handled even without a service, in which case it does nothing.
        case R.id.stop:
	    	if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
	    	}
	    	processed = true;
            break;
        case R.id.share:
        	String trackText = "";
            // An active service's now-playing text is used unless it is empty or equals no_track;
            // for a remote item the uri is added after a space.
            if (audioService != null && audioService.isActive()) {
            	String serviceTitle = audioService.getNowPlayingText();
            	if (serviceTitle != null && serviceTitle.length() > 0 && 
                    !serviceTitle.equals(getString(R.string.no_track))) {
                    trackText = getString(R.string.listening_to, serviceTitle);
                }  
            		
            	AudioItem serviceItem = audioService.getCurrentItem();
            	if (serviceItem != null && serviceItem.isRemote()) {
            		if (trackText.length() > 0) {
				    	trackText += " ";
            		}
            		trackText += serviceItem.uri;
            	}	             		
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
    		    // Without an active service the local current item is described instead.
    		    AudioItem currentItem = playlist.getCurrentItem();
                trackText = buildListeningText(currentItem);
            }
            // Empty text falls back to the station name.
            if (trackText.length() == 0) {
            	trackText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
            }

        	intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
            
            startActivity(intent);
            processed = true;
        	break;
        default:
        	processed = false;
            break;
        }
        
        // Unhandled items, and handled shuffle items, go to the superclass.
        return processed || super.onOptionsItemSelected(item);
    }

    /* (non-Javadoc)
	 * Pause handler specialized for Radio77461 UI
	 */
    @Override
    public void onPause() 
    {
        super.onPause();
    	// The scroll position is saved whenever the screen is paused, so it can be restored when
    	// the playlist view is rebuilt.
    	saveListPosition();
		// Reset here and set again by onRetainCustomNonConfigurationInstance during a
		// configuration change.
		configRetained = false;
    }

    /* (non-Javadoc)
	 * Dialog preparation
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// onPrepareDialog runs on every showDialog, so the fetch starts each time the busy dialog
		// is shown.
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		case TRACK_INFO_GETTING:
			// A null item means nothing to fetch, so a runnable is posted to close the dialog.
			if (trackInfoItem != null) {
				final AudioItem t = trackInfoItem;
				
			    // Live streams get their info from the stream server
				if (t.type.isLiveStream()) {
	        		// A uri equal to lastBadHtml skips the network and shows empty info right
	        		// away.
	        		if (isDifferentFromLastBad(t.uri)) {
						// The task is kept in trackInfoTask so cancelling the busy dialog or
						// destroying the activity can stop it.
						StreamInfoTask2 icyTask = new StreamInfoTask2(new Radio77461$15(this, t));
		                trackInfoTask = icyTask;
						icyTask.execute(t.uri);
					}
					else {
	        			showTrackInfo(t, TrackInfo2.empty());
					}
				}
				else {
					// For items that are not live streams the tags go to Radio77461$16.
	                if (t.isAsset()) {
						// Local file
	                	MetadataLoader loader = new MetadataLoader(new Radio77461$16(this, t));
		                // Asset files are read locally by MetadataLoader from a file descriptor.
		                trackInfoTask = loader;
		                try {
	                		String path = t.uri;
	                		// A set playlist folder is put in front of the asset path. For
	                		// example, folder "music" and url "a.mp3" open "music/a.mp3".
	                		String directory = playlist != null ? playlist.folder : null;
		            		// An empty folder string adds nothing, so the path stays the item's
		            		// uri.
		            		if (directory != null && !"".equals(directory)) {
		            			path = directory + "/" + path;
		            		}
		            		// openFd throws IOException when the asset is missing or compressed,
		            		// which leads to the catch below.
		            		loader.execute(getAssets().openFd(path));
						} catch (IOException e) {
							// On failure the pending state is cleared and a runnable is posted
							// through the handler.
							e.printStackTrace();
		            		trackInfoTask = null;
	                        trackInfoItem = null;
				            if (handler != null) {
							    handler.post(new Radio77461$17(this, t));
				            }
						}
					}
	                else {
						// Connect to url
	                	StreamInfoTask infoTask = new StreamInfoTask(new Radio77461$16(this, t));
		                // Remote files that are not live streams are read by StreamInfoTask from
		                // their uri.
		                trackInfoTask = infoTask;
						infoTask.execute(t.uri);
	                }
				}           
			}
		    else {
			    // Close the dialog - we can't even get track info
			    if (handler != null) {
				    // The handler post runs after this method returns, once the dialog is on
				    // screen.
				    handler.post(new Radio77461$18(this));
			    }
			}
			break;
		// Each section of the result dialog shows its heading, divider and text only when its
		// value is non-empty, and is hidden otherwise.
		case TRACK_INFO_DIALOG:
			// Set the track info
			if (!showingTrackInfo || trackInfoView == null) {
				// Nothing is filled if the dialog is no longer meant to show or its view was never
				// inflated.
				break;
			}
										
			TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				// An empty title shows track_has_no_title.
				titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			}

			{
				// Artist, album and year are set to empty strings by fillTrackInfo, so these
				// sections stay hidden for any fetch that goes through it.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
			}
			
			{
				// Same rule for the album.
				View heading = trackInfoView.findViewById(R.id.album_heading);
				View line = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
			}
			
			{
				// Same rule for the year.
				View heading = trackInfoView.findViewById(R.id.year_heading);
				View line = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
			}
			
			{
				// The stream status text is filled only from live stream info, so file tracks hide
				// this section.
				View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
			}
			
			{
				// The description comes from the playlist item.
				View heading = trackInfoView.findViewById(R.id.description_heading);
				View line = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
						    // Posting delays the scroll until the ScrollView is laid out;
						    // scrolling before layout would have no effect.
						    scrollView.post(new Runnable() {
						        @Override
						        public final void run() {
							        scrollView.scrollTo(0, trackInfoScrollY);
						    	}});
						}
					}
				}
				else {
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			
			break;
		default:
			break;
		}		
	}

    /* (non-Javadoc)
	 * Options menu prepare handler
	 */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	return super.onPrepareOptionsMenu(menu);
    }

    /* (non-Javadoc)
	 * Permission result handler
	 */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code says which sound type was asked for, and pendingRingtoneType holds the
        // playlist position; nothing happens when grantResults is empty, which happens when the
        // request is interrupted.
        switch (requestCode) {
        case REQUEST_PERMISSION_SET_RINGTONE :
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setItemAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
	        }
        	break;
        case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setItemAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
	        }
        	break;
        case REQUEST_PERMISSION_SET_ALARM_SOUND:
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setItemAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
	        }
        	break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        break;
        }
        // The pending request is cleared whatever the result, so a later grant cannot act on a
        // stale position.
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }
    
	/* (non-Javadoc)
	 * Restart handler
	 */
    @Override
    protected void onRestart()
    {        
    	super.onRestart();
    	    	
    	// Only expandable playlists are re-synced: an expanded result is expanded again, and a
    	// saved one is reloaded with a one-day maximum age.
    	if (playlistExpandable) {
            AdManager.refresh();

    		// The status the manager recorded last decides which step runs.
    		PlaylistStatus status = Radio77461_PlaylistManager.getStatus(this);
    		if (status == PlaylistStatus.EXPANDED) {
    			expandPlaylist();
    		}
    	    else if (status == PlaylistStatus.SAVED) {
	        	loadPlaylist(86400000L);
    	    }
    	}
    }
    
	/* (non-Javadoc)
	 * Restore instance state
	 */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /* (non-Javadoc)
	 * Resume handler
	 */
    @Override
    public void onResume()
	{
		super.onResume();
	}
	
    /* (non-Javadoc)
	 * onRetainCustomNonConfigurationInstance handler specialized for Radio77461 UI
	 */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
    	// Marks the config change so onPause, which reset the flag, is followed by a retained
    	// instance.
    	configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
	/* (non-Javadoc)
	 * Save instance state
	 */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
	    super.onSaveInstanceState(outState);
		// A pending fetch is saved so onCreate knows the busy dialog was open.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    // The scroll offset is read from the live view only while the dialog is showing; otherwise
	    // the last stored offset is not written.
	    if (showingTrackInfo && trackInfoView != null) {
		    final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
	    
        // Options menu
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        // Refresh state and the expandable flag are saved so the menu and the playlist source are
        // the same after recreation.
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
	    // Playlist
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	
        // Track title
        outState.putString("StatusText", statusText);
    }

    
	/* (non-Javadoc)
	 * onStart method specialized for Radio77461 UI
	 */
	@Override
	public void onStart()
	{
		super.onStart();

        // Figure out service mode (streaming player or not)
        streamMode = PodcastPreferences.getPlayerType(this);
	    
	    // Start the audio service
        if (!serviceBound && !serviceBinding) {
            // START with player type 3 binds the service; BIND_AUTO_CREATE creates it if it is not
            // running.
            serviceBinding = true;
			Intent i = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
		    bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }
	    	    
	    // Register for audio service broadcasts
		if (audioServiceReceiver == null) {
			// All receivers go through LocalBroadcastManager, so only broadcasts sent inside this
			// app process reach them.
			final IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
		    intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
		    intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
			// CATEGORY_DEFAULT is added to each filter.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		
		    audioServiceReceiver = new AudioServiceReceiver();
		    if (audioServiceReceiver != null) {
		    	broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		    }
		}
	   
    	// Register for SetRingtoneService broadcasts
		if (ringtoneReceiver == null) {
			// Ringtone results come back through SetRingtoneService broadcasts.
			final IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		
		    ringtoneReceiver = new SetRingtoneReceiver();
		    if (ringtoneReceiver != null) {
		    	broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		    }
		}

    	// Register for PlaylistManager broadcasts
		if (playlistReceiver == null) {
			// The filter covers every action PlaylistManagerReceiver handles, plus PLAYLIST_SAVED.
			final IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.Radio77461.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.zalrabex.music90s.radio.Radio77461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.zalrabex.music90s.radio.Radio77461.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zalrabex.music90s.radio.Radio77461.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    intentFilter.addAction("com.zalrabex.music90s.radio.Radio77461.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		
			playlistReceiver = new PlaylistManagerReceiver();
		    if (playlistReceiver != null) {
		    	broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		    }
		}
		
		// The UI updates right away when the service is already connected from an earlier start;
		// otherwise onServiceConnected does it.
		updateNowPlayingUi();
	}
	
	/* (non-Javadoc)
	 * onStop method specialized for Radio77461 UI
	 */
	@Override
	public void onStop()
	{
		super.onStop();
        
        // Save the playlist to a file
		if (playlistExpandable && !Radio77461_PlaylistManager.isSavingOrExpanding(this)) {
			// The playlist is saved only when it is expandable and the manager is not already
			// saving or expanding.
			savePlaylist();
		}
        
        // Cancel the cache refresh
        if (cacheTask != null) {
        	// cancel(true) stops the cache refresh loop, which checks isCancelled on each item.
        	cacheTask.cancel(true);
        	cacheTask = null;
        }        
	    
    	// Unbind from services
        if (serviceBound) {
            // Unbinding clears both flags so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
			serviceBinding = false;
        }
	    
        // Unregister for audio service broadcasts
        if (audioServiceReceiver != null) {
        	// Each receiver is unregistered and nulled, so onStart registers a fresh one.
        	broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        // Unregister for SetRingtoneService broadcasts
        if (ringtoneReceiver != null) {
        	broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        // Unregister for PlaylistManager broadcasts
        if (playlistReceiver != null) {
        	broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // Nulled so the next update looks the views up again.
        trackTitleView = null;
        progressBar = null;
        // The spinner is collapsed when leaving; onRestart or a new broadcast starts it again if
        // needed.
        hideRefreshIndicator();
	}
	
    /* (non-Javadoc)
     * Toolbar coloring handler specialized for Radio77461 UI
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int linkColor) 
	{
		// -1 means no title color, in which case the control bar keeps its background.
		if (titleColor != -1) {
		    toolbarColor = titleColor;
            
			// Color the controls with the toolbar color
		    LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
		    // The control bar is looked up by R.id.music_controls, the id the inflated stub root
		    // keeps.
		    if (controls != null) {
		    	controls.setBackgroundColor(toolbarColor);
		    }		    
		}
		
	    // The link color becomes the text and icon color of the controls.
	    applyThemeColors(linkColor);
	}

	/* (non-Javadoc)
	 * User leaves the activity
	 */
    @Override
    protected void onUserLeaveHint()
    {
    }
	
	
    //
    // PlaylistAdapter interface methods
    //
    
	@Override
	public final void onTrackClick(int position)
	{
    	// Play the track
        if (position < 0) {
            // Negative positions are ignored before any state changes.
            return;
        }
        // playTrack sets the index, hands the playlist to the service and starts playback.
        playTrack(position);
        
        getEventName();
        getActivityTitleForAnalytics();
	}

	
    //
    // Component initialization
    //

    /* (non-Javadoc)
	 * Application content view setup
	 */
	@Override
	protected void setContentView()
	{
	    // The audio_main layout holds the ViewStub, the RecyclerView and the ad container that
	    // onCreate uses.
	    setContentView(R.layout.audio_main);
	}
	
	
    //
    // Other internal methods
    //
	
	private static String getEventName() 
	{
		return "Radio".toLowerCase() + "_event";
	}
	
    // Build the "listening to" text for sharing a track item
    private String buildListeningText(AudioItem item)
    {
    	// Builds a title with a bracketed tail from whichever of artist, album and year are
    	// non-empty; for example title T, artist A and album B give "T (A, B)", and year Y alone
    	// gives "T (Y)".
    	String artistAlbumYearStr = "";         	
        if (item != null) {
        	// An empty title falls back to the uri alone, with no tags.
        	String resultText = item.title;
            if (resultText != null && resultText.length() > 0) 
            {
	        	String artist = item.artist;
		    	String album = item.album;
		    	String year = item.year;

	        	// Build text to append to track title
		    	boolean haveArtist = artist != null && artist.length() > 0;
		    	boolean haveAlbum = album != null && album.length() > 0;
		    	boolean haveYear = year != null && year.length() > 0;
		    	
		    	// Open the parentheses
		    	if (haveArtist || haveAlbum || haveYear) {
		    		// The opening and closing brackets are added only when at least one tag is
		    		// present.
		    		artistAlbumYearStr += " (";
		    	}
	            // Tags are joined with ", " in the order artist, album, year, skipping empty ones.
	            if (haveArtist) {
	            	artistAlbumYearStr += artist;
	            	if (haveAlbum) {
	                	artistAlbumYearStr += ", " + album;
	                	if (haveYear) {
		                	artistAlbumYearStr += ", " + year;
	                	}
	            	}
	            	else if (haveYear) {
	                	artistAlbumYearStr += ", " + year;
	            	}
	            }
	            else if (haveAlbum) {
	            	artistAlbumYearStr += album;
	                if (haveYear) {
	                	artistAlbumYearStr += ", " + year;
	                }
	            }
	            else if (haveYear) {
	            	artistAlbumYearStr += year;
	            }
	            
		    	// Close the parentheses
		    	if (haveArtist || haveAlbum || haveYear) {
		    		artistAlbumYearStr += ")";
		    	}
		
		    	// An empty tail leaves the title as it is.
		    	if (artistAlbumYearStr.length() > 0) {
			    	resultText += artistAlbumYearStr;
		    	}

		    	// Append the item URL when it should be shared
            	if (item.isRemote()) {
		    		// Remote items get their uri after a space.
		    		resultText += (resultText.length() > 0 ? " " : "") + item.uri;
		    	}
            }
            else { 
            	resultText = item.uri;
            }
            
            // The text is wrapped in the listening_to string, with "" when no text is left.
            return getString(R.string.listening_to, resultText != null ? resultText : "");
        }
		
		// A null item still gives the listening_to string, with an empty value.
		return getString(R.string.listening_to, "");
    }

    // Check the storage permission, then set the track item as a sound
    private void handleStoragePermission(int type, int position)
    {    
        // The request is stored before the permission check, because the dialog and
        // onRequestPermissionsResult read it later.
        permissionRequestCode = type;
        pendingRingtoneType = position;
        
        // WRITE_EXTERNAL_STORAGE is needed to write the sound file; when it is missing the request
        // is either explained first or asked for directly.
        if (ContextCompat.checkSelfPermission(this, 
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
    		
	        // Should we show an explanation?
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
	                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	            
	        	// When Android says an explanation is due, the user confirms before the system
	        	// permission dialog appears.
	        	showConfirmDialog(getString(R.string.file_save_permission_request),
	        			new DialogInterface.OnClickListener() 
    			        {
    			    		@Override
    			    		public final void onClick(DialogInterface dialog, int which) 
    			    		{
    			        		switch (which)
    			                {
    			        		case DialogInterface.BUTTON_POSITIVE:
                                    // The stored code is used as the request code, so
                                    // onRequestPermissionsResult maps it back to a sound type.
                                    ActivityCompat.requestPermissions(Radio77461.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
    			        			break;
    			        		// Any button other than the positive one drops the pending
    			        		// request.
    			        		case DialogInterface.BUTTON_NEGATIVE:	    			        		    
    			                default:                     	    			                	
		                            permissionRequestCode = -1;
    			                    pendingRingtoneType = -1;
    			                	break;
    			                }
		        			}
    			        },
    			        new DialogInterface.OnCancelListener() 
    			        {
    			            @Override
    			            public final void onCancel(DialogInterface dialog) 
    			            {
	                            // Dismissing the dialog also drops the pending request.
	                            permissionRequestCode = -1;
    			                pendingRingtoneType = -1;
    			            }
    			        });
	        	return;
	        }

            // The result arrives in onRequestPermissionsResult, which uses pendingRingtoneType as
            // the position.
            ActivityCompat.requestPermissions(this,
	                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                type);
            // Callback: onRequestPermissionsResult
            return;
        }
        
        // Permission is already available
        switch (type) {
        // With the permission already granted the sound is set right away.
        case REQUEST_PERMISSION_SET_RINGTONE:
            setItemAsRingtone(position, RingtoneManager.TYPE_RINGTONE);        
        	break;
        case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
            setItemAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);        
        	break;
        case REQUEST_PERMISSION_SET_ALARM_SOUND:
            setItemAsRingtone(position, RingtoneManager.TYPE_ALARM);        
        	break;
        default:
        	break;
        }
        // Cleared because nothing is left pending on this path.
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }
    
    // Asynchronously load the playlist
    private void loadPlaylist(long expirationMilliseconds)
    {   	
    	// The manager loads the saved JSON and broadcasts PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    	Intent i = new Intent("com.zalrabex.music90s.radio.Radio77461.PlaylistManager.action.LOAD", null, this, Radio77461_PlaylistManager.class);
        i.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77461_playlist.json");
        // A saved file older than this many milliseconds counts as expired.
        i.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMilliseconds);
        startService(i);   
    }
    
    // Show a yes/no dialog
    private void showConfirmDialog(String message, 
            										DialogInterface.OnClickListener okListener,
            										DialogInterface.OnCancelListener cancelListener) 
    {
        // Both buttons report to okListener, which tells them apart by the which value; dismissing
        // the dialog goes to cancelListener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    } 

    // Show track info
    private void showTrackInfo(AudioItem item, TrackInfo2 trackInfo)
    {
        // Copied into final locals for the runnable.
        final AudioItem ti = item;
        final TrackInfo2 info = trackInfo;
        // The fetch is over, so the task and pending item are cleared before the dialog switch.
        trackInfoTask = null;
        trackInfoItem = null;
        // Update dialog if it exists
        if (handler != null) {
	        // Posting runs the dialog changes on the handler's thread, the main thread, even when
	        // this is called from a background callback.
	        handler.post(new Runnable() {
	            @Override
	            public final void run() {
	            	// Remove the getting busy dialog
	    		    removeDialog(TRACK_INFO_GETTING);

	    		    // fillTrackInfo sets the fields that onPrepareDialog reads when showDialog
	    		    // runs below.
	    		    fillTrackInfo(ti, info);
	    		    trackInfoScrollY = 0;

					// Show the dialog
    				showingTrackInfo = true;
				    showDialog(TRACK_INFO_DIALOG);
				    
				    isDifferentFromLastBad(ti.uri);
	           }
	        }); 
        }
    }

    /**
     * Static entry points that take the activity as an argument; they reach showTrackInfo and the
     * track info fields for code that holds only a Radio77461 reference.
     */
    static void showLiveTrackInfo(Radio77461 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    /**
     * The other three each clear a single piece of fetch state.
     */
    static void clearTrackInfoTask(Radio77461 radio) {
        radio.trackInfoTask = null;
    }

    static void clearPendingTrackInfoItem(Radio77461 radio) {
        radio.trackInfoItem = null;
    }

    static void resetTrackInfoScroll(Radio77461 radio) {
        radio.trackInfoScrollY = 0;
    }
    
    // Fill the track info fields from the item and the stream info
    private void fillTrackInfo(AudioItem ti, TrackInfo2 info)
    {
    	String shoutcast;
        // Info equal to TrackInfo2.empty() is treated like no info, so only the item title is
        // shown.
        if (info != null && info != TrackInfo2.empty()) {
        	// The platform line separator splits the title and stream lines.
        	String separator = System.getProperty("line.separator");
			// A non-empty song title is added below the item title after a blank line.
			trackInfoTitle = info.getSongTitle().length() > 0 ? 
					ti.title + separator + separator + info.getSongTitle() : 
	            		ti.title;
			// Status reads online when info.status is non-zero, followed by lines for current and
			// unique listeners, peak listeners, max listeners and bitrate.
			shoutcast = getString(info.status != 0 ? 
	            						R.string.metadata_status_online : 
			        		  		R.string.metadata_status_offline) + separator + 
					getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator + 
		            getString(R.string.metadata_peak_listeners, info.peakListeners) + separator + 
					getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
					getString(R.string.metadata_bitrate, info.bitrate);
        } else {
        	trackInfoTitle = ti.title;
        	shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
		// Artist, album and year are set empty so their dialog sections stay hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = ti.description;
    }
    
	// Check whether the url differs from the last one that failed
    private boolean isDifferentFromLastBad(String html) 
    {
    	// A null uri counts as not different, so such a stream always gets empty info.
    	return html != null && !html.equals(lastBadHtml);
    }

    // Check permission to change settings
    private boolean canWriteSettings()
    {
        // Below API 23 the right to write system settings is granted at install, so only newer
        // versions check Settings.System.canWrite.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }
    
    // Ask the user to allow changing system settings
    private void requestWriteSettingsPermission(int type, int position)
    {    
        // The request is stored before the dialog, since onActivityResult resumes it after the
        // settings screen.
        permissionRequestCode = type;
        pendingRingtoneType = position;
        
        // The user confirms first; the positive button opens the system screen for this package.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() 
                {
			    	@Override
			    	public final void onClick(DialogInterface dialog, int which) 
			    	{
                        Intent i;
			        	switch (which)
		                {
		        		case DialogInterface.BUTTON_POSITIVE:
                            // ACTION_MANAGE_WRITE_SETTINGS shows the system page where the user
                            // grants or denies the setting.
                            i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri shows the settings page for this app.
                            i.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                            startActivityForResult(i, REQUEST_SETTINGS);
		        			break;
		        		case DialogInterface.BUTTON_NEGATIVE:	    			        		    
		                default:            
                            permissionRequestCode = -1;
		                    pendingRingtoneType = -1;
		                	break;
		                }
		        	}
                },
                new DialogInterface.OnCancelListener() 
                {
                    @Override
                    public final void onCancel(DialogInterface dialog) 
                    {
                    	permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }
    
    // Show a status message
    private void showToast(String text) 
    {    
        // Empty or null text shows nothing.
        if (text != null && text.length() > 0) {
    		// One toast is reused, so quick taps replace the message instead of queuing several.
    		if (toast == null) {
	        	toast = Toast.makeText(Radio77461.this, "", Toast.LENGTH_SHORT);
    		}
    		if (toast != null) {
	        	toast.setText(text);
	        	toast.show();
    		}
        }
    }  
    
    // Set the current time text
    private void setCurrentTime(String time)
    {
        // The time view is looked up on first use; a layout without it makes this call do nothing.
        if (currentTimeView == null) { 
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
	        currentTimeView.setText(time);
        }
    }
    
    // Apply theme colors
	private void applyThemeColors(int buttonColor)
	{
	    // -1 takes the text color from the toolbar theme; if the theme attribute does not resolve,
	    // textColor keeps its value.
	    if (buttonColor == -1) {           
        	// Use current theme detection for appropriate text color to use
	    	final int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    		// A resolved theme resource gives a themed context to read the text color from.
    		if (resId != 0) {
		    	buttonColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
				textColor = buttonColor;
    		}
	    }
	    else {
	    	textColor = buttonColor;
	    }
		
		// Text color
    	secondaryTextColor = textColor;
    	// The accent color of the same theme becomes the secondary text color, with textColor as
    	// the fallback.
    	final int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resId != 0) {
	    	secondaryTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), textColor);
		}
		
		// Play, pause and stop are tinted with SRC_IN, so the icon shape keeps only the new color.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
		    textView.setTextColor(textColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
		    textView.setTextColor(textColor);
		}
		
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
    // Request writing a track item as a sound
    private void setItemAsRingtone(int position, int type)
    {		
		// External storage must be mounted read-write to hold the sound file.
		if (isExternalStorageMounted()) {
	        AudioItem audioItem = null;
	            
	        if (playlist != null) {
		        // Get the item
		        if (playlist.isValidIndex(position)) {
	                // An invalid position leaves audioItem null, which gives the error toast
	                // below.
	                audioItem = playlist.getItem(position);
	            }
		            
		        if (audioItem != null) {
		            // Live streams can't be set as sounds
	            	if (audioItem.type.isLiveStream()) {
		        		 // Live streams have no file, so they cannot become a sound.
		        		 Toast.makeText(this, 
		        				 this.getString(R.string.unable_to_set_live_stream,
		        				 getRingtoneTypeName(type)),
	        					 Toast.LENGTH_LONG).show();
		        		 return;
	            	}
		            else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
		        		 // A ringtone needs a device that reports a phone type; notification and
		        		 // alarm sounds do not.
		        		 Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		        		 return;
	            	}
	        	
		            // SetRingtoneService gets the item, the playlist folder and the sound type; it
		            // reports back with RINGTONE_SET or ERROR broadcasts.
		            Intent intent = new Intent(this, SetRingtoneService.class);
		            intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
		            intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		            intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", type);
		            startService(intent);
		        }
		        else {
		            Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
		            toast.show();
		        }
		    }
		    else {
		        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
		        toast.show();
		    }
		}
		else {
            // getRingtoneTypeName names the sound in the message.
            Toast.makeText(this, 
            		this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), 
            		Toast.LENGTH_LONG).show();
        }
    }   

    // Set the UI track title string and view
    private void setTrackTitle(String text)
    {
        // statusText keeps the text even when the view is missing, so it can be saved and shown
        // later.
        statusText = text;
        // Looked up on first use, and again after onStop or playTrack null the view.
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        } 
        if (trackTitleView != null) {
	        trackTitleView.setText(text);
        }
    }
    
    // Start playing the current playlist with the audio service
    private void playTrack(int position)
    {
        // The local index is set first, so the playlist handed to the service already points at
        // the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item is read through the adapter; with no adapter or no service nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? 
        		(AudioItem)adapter.getItem(position) : null;
        // The service is set to this playlist with player type 3 and no auto-play, then sent the
        // play action for this position.
        if (selectedItem != null && audioService != null) {

            // Set the service's playlist and play
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
	    	audioService.setAutoPlay(false);
	    	Intent i = new Intent(audioService.getPlayAction(), null, 
        			this, audioService.getClass());
	    	i.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
        	startService(i);
	    	
	        // Nulling the view makes updateNowPlayingUi load the title again, since it only reads
	        // the service title when trackTitleView is null.
	        trackTitleView = null;
	        
	        // Bind to the service if not bound yet
	        if (!serviceBound) {
	        	// If the service is not bound, binding with the play intent lets
	        	// onServiceConnected update the UI, so this returns early.
	        	serviceBinding = true;
	        	bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
	        	return;
	        }
	        // A bound service has its UI updated at once.
	        updateNowPlayingUi();
        }
    }

    // Get the description of the ringtone type
    private String getRingtoneTypeName(int type) 
    {
    	final int resId;
        // Only the ringtone, alarm and notification types have names.
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
        	resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_ALARM:
        	resId = R.string.alarm_sound;            
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
        	resId = R.string.notification_sound;
            break;
        default:
        	// Any other type throws IllegalArgumentException.
        	throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    // Have the playlist manager expand the playlist
    private void expandPlaylist() 
    {
        // Asks the manager to build the playlist from the resource arrays and save it, then
        // broadcast PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING.
        Intent i = new Intent("com.zalrabex.music90s.radio.Radio77461.PlaylistManager.action.EXPAND", 
        				null,
                        getApplicationContext(),
                        Radio77461_PlaylistManager.class);

        // A bare playlist with the path, modes and owner class is put in the manager's static slot
        // before the expansion starts.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio77461/radio_playlist_406541_432666_77461";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        
        Radio77461_PlaylistManager.setCurrentPlaylist(expander.build());            

    	// Resource array ids are passed instead of the arrays themselves.
    	i.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77461_track_files);
    	i.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77461_track_titles);
    	i.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77461_track_descriptions);
    	i.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77461_track_types);
            
        i.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77461_playlist.json");                
    	// Saving after expanding is why the PLAYLIST_EXPANDED branch of the receiver does not
    	// save.
    	i.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        // The spinner stays up until the receiver gets PLAYLIST_EXPANDED or ERROR_EXPANDING.
        showRefreshIndicator();
    }

    private SharedPreferences getAudioPreferences()
    {
    	// A private preferences file shared by name, which holds PLAYLIST_MODE and REPEAT_MODE.
    	return this.getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", Context.MODE_PRIVATE);
    }
    
    // Get the default mode
    private Playlist.ShuffleMode getPlaylistMode()
    {
    	Playlist.ShuffleMode mode = null;
        if (mode == null) {
	        // The shuffle mode comes from the local playlist, then from the service, and is
	        // SEQUENTIAL when neither exists.
	        if (playlist != null) {
	        	mode = playlist.shuffleMode;
	        }
	        else if (audioService != null) {
	        	mode = audioService.getShuffleMode();
	        }
	        else {
	        	mode = Playlist.ShuffleMode.SEQUENTIAL;
	        }
        }
        
        return mode;
    }
    
    // Get the current playlist's repeat mode
    private Playlist.RepeatMode getRepeatMode()
    {
    	// Playlist.repeatModeOf works out the mode from the local playlist.
    	return Playlist.repeatModeOf(playlist);
    }
    
    // Set the shuffle mode and store it in the preferences
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
    	// The mode goes to both the local and the service playlist, since they can be different
    	// objects.
    	if (playlist != null) {
    		playlist.shuffleMode = mode;
    	}
    	Playlist servicePlaylist;
    	if (audioService != null) {
    		servicePlaylist = audioService.getPlaylist();
    	}
    	else {
    		servicePlaylist = null;
    	}
    	// A service without a playlist has nothing to update.
    	if (servicePlaylist != null) {
    		servicePlaylist.shuffleMode = mode;
    	}
    	SharedPreferences prefs = getAudioPreferences();
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			// Stored by enum name, so a renamed constant no longer matches values already
    			// saved.
    			editor.putString("PLAYLIST_MODE", mode.name());
    			editor.commit();
    		}
    	}
    	// Menu selections pass null, so they change the mode without a toast.
    	if (message != null && message.length() > 0) {
    		showToast(message);
    	}
    }
    
    // Set the repeat mode and store it in the preferences
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
    	// The service is told through setRepeatMode, the local playlist by field; the mode is then
    	// stored by name.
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
    			// commit writes the value synchronously, on the calling thread.
    			editor.putString("REPEAT_MODE", mode.name());
    			editor.commit();
    		}
    	}
    	if (message != null && message.length() > 0) {
    		showToast(message);
    	}
    }
    
    // Initialize or update the playlist view
    private void updatePlaylistView() 
    {
        // Does nothing before onCreate has found the RecyclerView.
        if (recyclerView == null) {
        	return;
        }
        // The adapter is created once with this activity as its click and context menu listener;
        // later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77461));
        }
        else {		    
            // Reusing the adapter keeps the list in place when the playlist changes.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
            	adapter.setPlaylist(playlist);
            }
        }        

        // Restore list scroll position
   	    restoreScrollPosition();
        
        // Auto-play...
        if (playlist != null && audioService != null) {
            // Pending auto-play runs only when the service is stopped, or paused on a different
            // playlist, so a track already playing is not cut off; the request is used up either
            // way.
            if (autoPlayTrack >= 0) {
            	// Worked out at the moment of the call, so it reflects whatever playlist the
            	// service holds now.
            	boolean equalServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // A service paused on this same playlist is left paused.
                if (audioService.isStopped() || 
                		(audioService.isPaused() && !equalServicePlaylist)) {
		        	    playTrack(autoPlayTrack);
                }
                // Cleared even when nothing played, so auto-play is tried once.
                autoPlayTrack = -1;
            }
            else if (autoPlayFirstTrack) {
            	boolean equalServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || 
                		(audioService.isPaused() && !equalServicePlaylist)) {
		        	    playTrack(0);
                }
            }
            else {
            	return;
            }
        	// Reached only after an auto-play attempt.
        	autoPlayFirstTrack = false;
        }
    }
    
    // Restore the list position from the shared prefs
    private void restoreScrollPosition() 
    {
	    // getPreferences is private to this activity class, so the key listIndex cannot clash with
	    // other screens; a missing value scrolls to the top.
	    final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
	    if (prefs != null) {
	    	final int listIndex = prefs.getInt("listIndex", 0);
	        if (layoutManager != null) {
		        layoutManager.scrollToPosition(listIndex);
	        }
	    }
    }
    
    // Save the list position to the shared prefs
    private void saveListPosition() 
    {
    	if (layoutManager != null) {
	    	// The first fully visible row is saved; NO_POSITION, for example with an empty list,
	    	// is stored as 0.
	    	int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		    if (position == RecyclerView.NO_POSITION) {
		    	position = 0;
		    }
	        final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
	        if (prefs != null) {
	            SharedPreferences.Editor editor = prefs.edit();
	            if (editor != null) {
	                editor.putInt("listIndex", position);
			    	if (playlist != null) {
				    	// The player state name and current track are saved with the scroll
				    	// position.
				    	editor.putString("playerState", playlist.playerState.name());
		                editor.putInt("currentTrack", playlist.getCurrentIndex());
			    	}
				    editor.commit();
	            }
	        }
    	}
    }
	
	// Determine whether the playlist is playing
    private boolean isPlaylistPlaying()
	{
        // True whenever the service holds a playlist isSameAs the local one, whether it is
        // playing, paused or stopped.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
    
    // Hand a new playlist to the audio service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // A new playlist replaces the service's one when they match; when they are the same by
        // isSameAs, the service's current track is kept by finding it in the new list.
        if (audioService != null && newPlaylist != null) {
        	Playlist servicePlaylist = audioService.getPlaylist();
        	if (servicePlaylist != null) {
            	// Playlist.prepare runs before the playlists are compared.
            	Playlist.prepare();
            	// A service playlist that does not match the local one is replaced only by a
            	// playlist that isSameAs it; anything else leaves the service untouched.
            	if (!servicePlaylist.matches(playlist)) {
            		// Only a playlist with the same ID replaces the service's playlist
            		if (!servicePlaylist.isSameAs(newPlaylist)) {
            			// Returns before setPlaylist, so the service keeps playing its own list.
            			return;
            		}
            		
    	            // Before using new playlist, preserve current track
                	int trackNum = servicePlaylist.getCurrentIndex();
    				// The service's index is kept when it still points at the service's current
    				// item; otherwise the current item is searched for in the new playlist.
    				if (trackNum == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackNum), audioService.getCurrentItem())) {
    	            	AudioItem item = audioService.getCurrentItem();
    	                if (item != null) {
    	                	// The item is searched for first as an item and then by uri; for
    	                	// example, a current item at index 4 in the old list that sits at
    	                	// index 2 in the new one gives trackNum 2.
    	                	trackNum = newPlaylist.indexOf(item);
    	                	if (trackNum == -1) {
    	                		// -1 from both searches leaves the index unset.
    	                		trackNum = newPlaylist.indexOfUri(item.uri);
    	                	}
    	                }
    	                else {
    	                	trackNum = -1;
    	                }
    				}
    					
    				// Only a valid index is applied, so -1 leaves the new playlist's own index;
    				// the service's player state is then copied onto the new playlist.
    				if (newPlaylist.isValidIndex(trackNum)) {
            			newPlaylist.setCurrentIndex(trackNum);
    				}
            	}

        		// Set player state
    			newPlaylist.playerState = audioService.getState();
        	}
        	
            // Set service's playlist
            audioService.setPlaylist(newPlaylist);
            // Player type 3 as on every other path.
            audioService.playerType = 3;
        }
    }
    
    // Check whether the cached file of an item exists
    private boolean isCachedFilePresent(String fileName)
    {
    	// True only with a bound cache service, a non-empty name and an existing file at the path
    	// the service gives.
    	return cacheService != null && fileName != null && fileName.length() > 0 &&
    			new File(cacheService.getFilePath(fileName)).exists();
    }
	
    // Save the playlist
    private void savePlaylist() 
    {
	    // The SAVE intent carries only the file name; the playlist itself goes through the
	    // manager's static slot set below.
	    Intent i = new Intent("com.zalrabex.music90s.radio.Radio77461.PlaylistManager.action.SAVE", 
					null,
	                        this,
	                        Radio77461_PlaylistManager.class);
	    i.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77461_playlist.json");                
 
        // Must be set before startService so that the manager saves this playlist.
        Radio77461_PlaylistManager.setCurrentPlaylist(playlist);            
	    startService(i);
    }
    
    // Check whether the device is a telephony device
    private boolean hasTelephony() 
    { 	
    	// A device that reports PHONE_TYPE_NONE counts as having no telephony.
    	final TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;	    	
    }
    
    // Check on whether storage is mounted 
    private static boolean isExternalStorageMounted()
    {
    	// Only MEDIA_MOUNTED passes; read-only or removed storage counts as not mounted.
    	final String state = Environment.getExternalStorageState();
    	return Environment.MEDIA_MOUNTED.equals(state);
    }

    // Show the rotating refresh indicator
    private void showRefreshIndicator()
    {    
    	// With the refresh item present the action view is expanded now; otherwise the request
    	// waits in startProgressWhenReady for onCreateOptionsMenu.
    	boolean startWhenReady;
        if (refreshMenuItem != null) {
        	MenuItemCompat.expandActionView(refreshMenuItem); 
    		startWhenReady = false;
        }
        else {
        	// Start once the menu item exists
        	startWhenReady = true;
        }

        // Saved in the instance state, so a pending spinner survives recreation.
        startProgressWhenReady = startWhenReady;
    }    
  
    // Hide the rotating refresh indicator
    private void hideRefreshIndicator()
    {    
        // Collapses the action view if the item exists and drops any waiting start, so a later
        // menu build does not restart the spinner.
        if (refreshMenuItem != null) {                    
	        MenuItemCompat.collapseActionView(refreshMenuItem); 
        }        
        startProgressWhenReady = false;
    }
    
    // Set up the UI based on current playing state
    private void updateNowPlayingUi()
    {
    	// Does nothing unless the service holds this playlist, so another playlist's state never
    	// shows here.
    	if (audioService == null || !isPlaylistPlaying()) {
    		return;
    	}
    	
    	// An active service shows its position, or "0:00" when it reports -1; an inactive one
    	// shows "0:00".
    	if (audioService.isActive()) {
        	// The title is read from the service only when the view has not been looked up yet,
        	// which playTrack and onStop force by nulling it.
        	if (trackTitleView == null) {
    	        setTrackTitle(audioService.getNowPlayingText());
        	}   
		    int time = audioService.getPosition();
		    if (time != -1) {
		    	setCurrentTime(TimeFormatter.format(time));
		    }
		    else {
		        setCurrentTime("0:00");
		    }
		    // While playing, the updater is removed before it is posted again, so only one
		    // one-second chain runs.
		    if (audioService.isPlaying()) {
		        if ( currentTimeView != null) {
		            // removeCallbacks drops any updater already queued on this view.
		            currentTimeView.removeCallbacks(progressUpdater);
		            currentTimeView.postDelayed(progressUpdater, 1000);
		        }
		    }
    	}
    	else {
		    // No position is shown when the service is not active.
		    setCurrentTime("0:00");
    	}
	    // Buttons follow the service's playing flag.
	    updateControlButtons(audioService.isPlaying());
    }
      
    // Update media buttons
    private void updateControlButtons(boolean playing)
    {
    	// Pause is shown only while the service plays this playlist; otherwise play is shown, and
    	// the stop button is never changed here.
    	final boolean show = playing && isPlaylistPlaying();
    	if (playButton == null) {
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
    	// Play and pause are shown one at a time, and each is looked up on first use.
    	if (playButton != null) {
	    	if (show) {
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
	    	if (show) {
	    		pauseButton.setVisibility(View.VISIBLE);
	    	}
	    	else {
	    		pauseButton.setVisibility(View.GONE);
	    	}
    	}
    }
    
}
