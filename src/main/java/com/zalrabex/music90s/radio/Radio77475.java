/*
 * Drives a radio station screen that lists a playlist in a RecyclerView, controls playback by
 * sending intents to a bound AudioService, and reacts to local broadcasts from that service, from
 * Radio77475_PlaylistManager and from the ringtone service. onStart binds the service and
 * registers the three receivers, and onStop saves an expandable playlist, unbinds and unregisters
 * them, so all of them live only while the activity is started. A fixed playlist is built at once
 * from resource arrays; an expandable one is loaded or expanded by the manager service and arrives
 * through PlaylistManagerReceiver, which passes it to the service and to the list. Track context
 * actions set sounds through a write-settings step and a storage-permission step, share text, look
 * up track info behind a progress dialog and then an info dialog, and control cache downloads.
 * Track-info fields, the refresh-spinner flags and the status text are written in
 * onSaveInstanceState and read back in onCreate.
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
 * The activity is its own click listener for the player buttons and its own track-click and
 * context-menu listener; refreshList hands this instance to PlaylistAdapter three times, so the
 * adapter can reach onTrackClick and onCreateTrackContextMenu.
 */
public class Radio77475 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * These codes also serve as the sound-type argument of setRingtoneOrSound and as the request
     * code given to ActivityCompat.requestPermissions, which is how onRequestPermissionsResult
     * knows which RingtoneManager type to apply once storage access is granted.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog; the
     * progress dialog comes first and the info dialog follows once a lookup ends.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    int stationId = -1;

    /**
     * Sound type and track index remembered across the system settings screen, the confirm dialogs
     * and the permission prompt; -1 in either means nothing is pending, and the paths that finish
     * or abandon a request put both back to -1.
     */
    private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	private Playlist playlist;
	/**
	 * Re-read from PodcastPreferences on each onStart.
	 */
	private PlayerType playlistMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Status colour from onToolbarSwatchReady, used as the background of the inflated controls
	 * bar.
	 */
	private int toolbarColor;
	/**
	 * Starting colours for the controls until applyThemeColor overwrites them; onCreate calls
	 * applyThemeColor(-1).
	 */
	private int themeTextColor = 0xdfffffff;
	private int themeFilterColor = 0xdfffffff;
	/**
	 * audioServiceBound becomes true only in onServiceConnected, while bindRequested is raised as
	 * soon as bindService is called, so another onStart before the connection arrives does not
	 * bind twice; onStop clears both after unbinding.
	 */
	private boolean audioServiceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags gate the entries added in onCreateTrackContextMenu and are checked again in
	 * onContextItemSelected, so an action whose flag is false does nothing even if its group id
	 * arrives.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * True for an expandable playlist; onCreateOptionsMenu keeps the refresh item only then, and
	 * the value is saved as NeedRefreshAction.
	 */
	private boolean needRefresh;
	/**
	 * Remembers that the refresh spinner was asked for while refreshMenuItem was still null;
	 * onCreateOptionsMenu replays showRefreshAction when it finds this set.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides between the manager path, where the playlist is loaded or expanded in the
	 * background, and building the playlist directly from the resource arrays.
	 */
	private boolean playlistExpandable;
	/**
	 * Static, so one helper is shared by all instances of this activity.
	 */
	private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh item whose action view serves as the spinner; null before the menu is built or
	 * when needRefresh removed the item.
	 */
	private MenuItem refreshMenuItem;
	private boolean showShareAction = true;
	/**
	 * Flipped by each run of progressBlinker; it says whether the time label is shown after that
	 * tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so it posts to the main thread's looper;
	 * showTrackInfo and the failure paths of the info lookup post their dialog work through it.
	 */
	private final Handler handler = new Handler();
	private AudioService audioService;
	/**
	 * Set by cacheServiceConnection; while it is null the cache actions in onContextItemSelected
	 * send intents to AudioCacheService instead.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private PendingLoader cacheHelper;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * A null receiver field means not registered, which keeps onStart from registering a second
	 * copy.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * True while the info dialog is open; restored in onCreate and cleared by that dialog's OK and
	 * cancel handlers.
	 */
	boolean showingTrackInfo;
	/**
	 * Set when the framework asks for a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainedInstance;

	private TextView currentTimeView;
	/**
	 * Display rotation captured in onCreate; stays -1 when no display was returned.
	 */
	private int rotation = -1;
	/**
	 * When true, the next refreshList or service connection starts track 0 if the service is idle.
	 */
	private boolean startPlayPending;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private static boolean defaultVisible = true;
	/**
	 * Track index from the AutoPlayTrack extra on a fresh launch; -1 means none, and it is set
	 * back to -1 once a start has been tried, so it fires at most once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so
	 * onSaveInstanceState can store it.
	 */
	private String statusText;
	private TextView trackTitleView;

	/**
	 * Values shown in the info dialog's sections; a null or empty value hides its section, and all
	 * of them are saved across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info lookup is running; when it is present in the saved state, onCreate loads
	 * the playlist with a max age of 0.
	 */
	AudioItem pendingTrack;
	/**
	 * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
	 * reapplied when the description section is filled.
	 */
	int trackInfoScrollY;
	/**
	 * The URL that isNewBadHtml compares against; volatile, so a write on one thread is visible to
	 * readers on other threads.
	 */
	volatile String lastBadHtml;
    /**
     * Inflated once in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * The running lookup; cancelled in onDestroy and when the progress dialog is cancelled.
     */
    TrackInfoTask infoTask;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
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
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * A status of -1 leaves toolbarColor and the controls bar as they were; the swatch, which may
	 * also be -1, goes to applyThemeColor, where -1 means use the toolbar theme's text colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int status, int swatch) {
		if (status != -1) {
			toolbarColor = status;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(swatch);
	}

	/**
	 * One Toast is created and then reused, so each new message replaces the text of the same
	 * toast; null or empty messages are ignored.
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
	 * With -1 the text colour comes from a context themed by the toolbar_theme attribute, and when
	 * that attribute resolves to 0 the previous themeTextColor is kept; any other value is used as
	 * given. The filter colour starts as the text colour and is replaced by the themed accent
	 * colour when the attribute exists, while the icons and labels below are tinted with the text
	 * colour.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			int toolbar_theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbar_theme != 0) {
				themeTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbar_theme));
			}
		} else {
			themeTextColor = color;
		}
		themeFilterColor = themeTextColor;
		int toolbar_theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbar_theme != 0) {
			themeFilterColor =
				ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbar_theme), themeTextColor);
		}
		// Button icon colors
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
		    play.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
		    pause.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null ) {
		    trackTitle.setTextColor(themeTextColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null ) {
		    currentTime.setTextColor(themeTextColor);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
		    stop.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio77475_activity_title);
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
	public void onCreate(Bundle savedInstanceState) {
		// The lookups below expect the content view to exist once super.onCreate returns.
		super.onCreate(savedInstanceState);
		// Fetched first because onStart registers all three receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio77475_activity_title);
		// music_controls is a ViewStub that becomes the radio_controls layout; with NO_ID the
		// inflated root keeps the id it has in that layout instead of taking the stub's id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
		}
		// The buttons are looked up after the stub is inflated, so buttons inside radio_controls
		// can be found; a button that is missing just gets no listener.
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
		// recycler is used without a null check, so the layout must provide it; the
		// LinearLayoutManager is kept in a field because saveListState and restoreListScroll read
		// and set its position.
		recyclerView = (RecyclerView) this
			.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// stationId is the station index for StationNames.getName in share texts. A value
		// of -1 means no index has been chosen yet.
		if (stationId == -1) {
			stationId = StationNames.getDefaultIndex(this);
		}
		// Marks that an info lookup was running when the state was saved.
		boolean showingTrack = false;
		if (savedInstanceState != null) {
			showingTrackInfo  = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key LastBad7Html must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				showingTrack = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// A missing key gives scroll 0.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A restored status text goes straight to the title view so the label survives
			// recreation.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState
				.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState
				.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
				.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// Reading the extra only when there is no saved state keeps a recreated activity from
		// starting the same track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Cleared here; refreshList and onServiceConnected read it.
		startPlayPending = false;

		// Without a load or expand already running, the playlist comes either from the manager or
		// is built in place; with one running, PlaylistManagerReceiver handles its result.
		if (!Radio77475_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio77475_track_types,
				R.array.Radio77475_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, which fits in an int before it
				// widens to long; when an info dialog is open or its lookup was pending, the load
				// gets 0 instead.
				long maxAge = 24 * 60 * 60 * 1000;
				if (showingTrackInfo || showingTrack) {
					maxAge = 0;
				}
				startPlaylistLoad(maxAge);
			} else {
				// A fixed playlist is built at once from the four resource arrays under the same
				// id that expandPlaylist uses, with the current shuffle mode and repeat off, and
				// is shown without waiting for any service.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
					this);
				expander.id = "Radio77475/radio_playlist_406541_432666_77475";
				Playlist.PlaylistExpander filledExpander = expander.addTracks(
					this, R.array.Radio77475_track_files,
					R.array.Radio77475_track_titles,
					R.array.Radio77475_track_descriptions,
					R.array.Radio77475_track_types);
				filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				filledExpander.shuffleMode = getPlaylistMode();
				filledExpander.repeatMode = Playlist.RepeatMode.OFF;
				filledExpander.ownerClassName = this.getClass().getName();
				playlist = filledExpander.build();
				refreshList();
			}
	    } else {
			// Expandability is recomputed only on a fresh start; after recreation the flags
			// restored above are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio77475_track_types,
					R.array.Radio77475_track_files);
				needRefresh = playlistExpandable;
			}
			// An expand already in progress brings the refresh spinner back.
			if (Radio77475_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Volume keys then act on the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Rotation is recorded here; a null display leaves it at -1.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Colours the controls from the toolbar theme; onToolbarSwatchReady may recolour them.
        applyThemeColor(-1);

	}

	@Override
	public void onDestroy() {
		// The running lookup is cancelled and the pending track and service reference are dropped,
		// so none of them is held past destruction.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrack = null;
		audioService = null;

		super.onDestroy();
	}

    @Override
    protected void onUserLeaveHint() {
    }

	@Override
	public void onPause() {
		super.onPause();
		// Stores the first fully visible row for restoreListScroll before the activity leaves the
		// foreground.
		saveListState();
		retainedInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a running lookup's track is stored; onCreate treats its presence as an info lookup
		// in progress.
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// key is absent and onCreate falls back to 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
        // Each key here must match the name read back in onCreate.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean(
            "StartProgressWhenActionReady",
            startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a retained instance was handed over; onPause clears it again.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The preferred player type is re-read on every start.
		playlistMode = PodcastPreferences.getPlayerType(this);
		// Two flags guard the bind, one once the connection has arrived and one while it is still
		// pending; the START intent carries PLAYER_TYPE 3, the same value this class stores in
		// audioService.playerType.
		if (!audioServiceBound && !bindRequested) {
			bindRequested = true;
			Intent audioIntent = new Intent(
				"com.zalrabex.music90s.radio.audio.action.START", null, this,
				AudioService.class);
			audioIntent.putExtra(
				"com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
			bindService(audioIntent, audioServiceConnection,
				Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only while its field is null, and onStop
		// unregisters it and nulls the field, so each start registers exactly one copy.
		if (audioServiceReceiver == null) {
			// State, now-playing text, position, track-change and error broadcasts from the audio
			// service go to AudioServiceReceiver.
			IntentFilter intentFilter = new IntentFilter(
				"com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
			intentFilter
				.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter
				.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
			intentFilter
				.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
			intentFilter
				.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
					intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			// Ringtone-set and ringtone-error broadcasts go to SetRingtoneReceiver.
			IntentFilter intentFilter = new IntentFilter(
				"com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
					intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			// Loaded, not-loaded, saved, expanded and error broadcasts from the playlist manager
			// go to PlaylistManagerReceiver.
			IntentFilter intentFilter = new IntentFilter(
				"com.zalrabex.music90s.radio.Radio77475.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.zalrabex.music90s.radio.Radio77475.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.zalrabex.music90s.radio.Radio77475.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.zalrabex.music90s.radio.Radio77475.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.zalrabex.music90s.radio.Radio77475.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
					intentFilter);
			}
		}
		// Does nothing until audioService is set, so on a first start the UI is synced again in
		// onServiceConnected.
		syncPlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on each stop, but not while the manager reports that it
		// is saving or expanding.
		if (playlistExpandable) {
			if (!Radio77475_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
		    cacheTask.cancel(true);
		    cacheTask = null;
		}

		// Unbinding resets both bind flags so the next onStart binds again; audioService itself
		// keeps its last value.
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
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
		// The cached title view and seek bar are dropped so they are looked up again; syncPlayerUi
		// refreshes the title only while trackTitleView is null.
		trackTitleView = null;
		seekBar = null;

		// Collapses the spinner and clears startProgressWhenReady, so a later menu build does not
		// bring it back.
		hideRefreshAction();
	}

	/**
	 * The blinker may have left the time label invisible, so stopping it also forces the label
	 * visible; nothing happens until the label has been looked up.
	 */
	private void stopProgressBlinking() {
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu overflowMenu) {
		return super.onPrepareOptionsMenu(overflowMenu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu overflowMenu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, overflowMenu);

		// With sharing on, the share item is pinned to the app bar with its icon; otherwise it is
		// removed from the menu.
		if (showShareAction) {
			MenuItem shareItem = overflowMenu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
	                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}

		} else {
			overflowMenu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists; if showRefreshAction ran before
		// the menu existed, its request is replayed now that refreshMenuItem is set.
		if (needRefresh) {
			refreshMenuItem = overflowMenu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			overflowMenu.removeItem(R.id.refresh);
		}
		// The base-class overload takes the inflater and a false flag, and its result is returned.
		return super.onCreateOptionsMenu(inflater, overflowMenu,
			false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.share:
			// The share text comes from the first source that yields text: the service's
			// now-playing text plus the uri of a remote track, then the playlist's current item
			// through getNowPlayingText, then the station name for stationId.
			String shareText = "";
			if (audioService != null && audioService.isActive()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
					&& !title.equals(getString(R.string.no_track))) {
					shareText = getString(
						R.string.listening_to, title);
				}
				AudioItem currentTrack = audioService
					.getCurrentItem();
				// A remote track's uri is added after a space, or stands alone when there was no
				// title.
				if (currentTrack != null && currentTrack.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += currentTrack.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = getNowPlayingText(playlist.getCurrentItem());
			}
			if (shareText.length() == 0) {
				shareText = getString(
					R.string.listening_to, StationNames.getName(this, stationId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
			break;

		// The shuffle cases leave handled false, so after the mode changes the item also goes to
		// super.onOptionsItemSelected.
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		// The repeat items count as handled only when a playlist exists; without one they go to
		// super.
		case R.id.repeat_mode_off:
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
		// A stop intent is sent only when the service is bound, but the item counts as handled
		// either way.
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(
					audioService.getStopAction(), null, this,
					audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		// Answers with the no_current_track toast in every case.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
				Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The list position is saved before the expand starts; refreshList restores it when
			// the expanded playlist arrives.
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		default:
			break;
		}
		if (handled) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The group id selects the action and the item id carries the track index. Both are set by
		// menu.add in onCreateTrackContextMenu, which uses groups 1, 2, 3, 4 and 6, so the numbers
		// here and there must stay in step.
		int itemId = item.getItemId();
		// An item id of -1 carries no track index and is left to the base class.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// The lookup does not run here: the track is parked in pendingTrack and showDialog brings
		// up the progress dialog, whose onPrepareDialog starts the lookup.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem trackInfo = playlist.getItem(itemId);
				if (trackInfo != null) {
					pendingTrack = trackInfo;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		// Only playback and cached-play actions are reported to analytics.
		boolean trackEvent = false;
		// intent holds whatever this branch sends, and trackEvent marks the cases that are
		// reported after the switch.
		Intent intent = null;
		switch (groupId) {
		// Groups 1 to 3 share one flow: without write-settings access the user is sent to the
		// system screen first and onActivityResult continues, and with it setRingtoneOrSound moves
		// on to the storage permission.
		case 1:
			if (ringtoneAllowed) {
				if (!canWriteSettings()) {
					requestWriteSettingsPermission(
						PERMISSION_REQUEST_RINGTONE,
						itemId);
				} else {
					setRingtoneOrSound(
						PERMISSION_REQUEST_RINGTONE,
						itemId);
				}
			}
			break;
		case 2:
			if (notificationAllowed) {
				if (!canWriteSettings()) {
					requestWriteSettingsPermission(
						PERMISSION_REQUEST_NOTIFICATION_SOUND,
						itemId);
				} else {
					setRingtoneOrSound(
						PERMISSION_REQUEST_NOTIFICATION_SOUND,
						itemId);
				}
			}
			break;
		case 3:
			if (alarmAllowed) {
				if (!canWriteSettings()) {
					requestWriteSettingsPermission(
						PERMISSION_REQUEST_ALARM_SOUND,
						itemId);
				} else {
					setRingtoneOrSound(
						PERMISSION_REQUEST_ALARM_SOUND,
						itemId);
				}
			}
			break;
		// The share text falls back to the station name when the track text is empty; a missing
		// playlist or item gives an error toast instead.
		case 4:
			if (shareAllowed) {
				if (playlist != null) {
					AudioItem selectedItem = playlist
						.getItem(itemId);
					if (selectedItem != null) {
						String trackText = getNowPlayingText(selectedItem);
						if (trackText.length() == 0) {
							trackText = getString(
								R.string.listening_to, StationNames.getName(this, stationId));
						}
						intent = new Intent(
							Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, trackText);
					} else {
						int errorId = R.string.error_could_not_get_selected_item;
						Toast.makeText(this,
							errorId, Toast.LENGTH_LONG)
							.show();
					}
				} else {
					int errorId = R.string.error_no_playlist;
					Toast.makeText(this, errorId,
						Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		// Download and play: a PLAY intent for this track and playlist is wrapped in a
		// PendingIntent for the cache to fire; each PendingIntent gets a fresh IdGenerator request
		// code, because with flags 0 an equal intent under the same code would reuse an existing
		// PendingIntent with its older extras.
		case 11:
			if (playlist != null) {
				AudioItem selectedItem = playlist
					.getItem(itemId);
				// Only downloadable tracks that are not live streams are cached.
				if (selectedItem != null && selectedItem.isDownloadable()
						&& !selectedItem.type.isLiveStream()) {
					int requestId = IdGenerator
						.nextId();
					Playlist playlistForCache = playlist;
					String trackTitle = selectedItem.title;
					Intent startIntent = new Intent(
							"com.zalrabex.music90s.radio.audio.action.PLAY",
							null, this,
							AudioService.class);
					startIntent
							.putExtra(
									"com.zalrabex.music90s.radio.extra.TRACK_INDEX",
									itemId);
					startIntent
							.putExtra(
									"com.zalrabex.music90s.radio.extra.PLAYER_TYPE",
									3);
					if (playlistForCache != null) {
						startIntent
								.putExtra(
										"com.zalrabex.music90s.radio.extra.PLAYLIST_ID",
										playlistForCache.id);
					}
					startIntent
							.putExtra(
									"com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX",
									Radio77475_PlaylistManager
											.getActionPrefix());
					if (trackTitle != null
							&& !trackTitle.isEmpty()) {
						startIntent
								.putExtra(
										"com.zalrabex.music90s.radio.extra.TITLE",
										trackTitle);
					}
					// The playlist manager's load intent for the same JSON file travels along as a
					// second PendingIntent extra.
					Intent loadIntent = Radio77475_PlaylistManager
							.createLoadIntent(
									this,
									"Radio77475_playlist.json");
					startIntent
							.putExtra(
									"com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent
											.getService(
													this,
													IdGenerator
															.nextId(),
													loadIntent,
													0));
					PendingIntent pendingIntent = PendingIntent
							.getService(
									this,
									requestId,
									startIntent,
									0);
					if (pendingIntent != null) {
						// With the cache service bound the download starts directly; otherwise a
						// DOWNLOAD intent with AUTOPLAY true and the PendingIntent starts
						// AudioCacheService.
						if (audioCacheService != null) {
							audioCacheService
									.download(
											selectedItem.uri,
											false,
											true,
											pendingIntent);
						} else {
							intent = new Intent(
									"com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.zalrabex.music90s.radio.extra.FROM_URI",
									selectedItem.uri);
							intent.putExtra(
									"com.zalrabex.music90s.radio.extra.AUTOPLAY",
									true);
							intent.putExtra(
									"com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT",
									pendingIntent);
							startService(intent);
						}
						// Only a created PendingIntent counts as a play event; a null one gives
						// the unable-to-start toast.
						trackEvent = true;
					} else {
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG)
								.show();
					}
				}
			}
			break;
		// Download only: the same checks as group 11, with AUTOPLAY false on the intent path and
		// downloadFile when bound.
		case 12:
			if (playlist != null) {
				AudioItem selectedItem = playlist
					.getItem(itemId);
				if (selectedItem != null && selectedItem.isDownloadable()
						&& !selectedItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService
								.downloadFile(selectedItem.uri);
					} else {
						intent = new Intent(
								"com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(
								"com.zalrabex.music90s.radio.extra.FROM_URI",
								selectedItem.uri);
						intent.putExtra(
								"com.zalrabex.music90s.radio.extra.AUTOPLAY",
								false);
						startService(intent);
					}
				}
			}
			break;
		case 13:
			// Cancelling a download needs the bound cache service; without it nothing happens.
			if (playlist != null && audioCacheService != null) {
				AudioItem selectedItem = playlist
					.getItem(itemId);
				if (selectedItem != null) {
					audioCacheService
							.cancelDownload(selectedItem.uri);
				}
			}
			break;
		// When the item is the service's current track in this same playlist, playback is stopped
		// with autoplay off before the cached size is reset to 0; the size reset needs the bound
		// cache service, and the list is redrawn when playback was stopped or a size was reset.
		case 18:
			if (audioService != null && playlist != null) {
				boolean needUpdate = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService
							.setAutoPlay(false);
					audioService.stopPlayback();
					if (audioCacheService != null) {
						String url = playlist
								.getUri(itemId);
						audioCacheService.setItemSize(url, 0);
					}
					needUpdate = true;

				} else {
					if (audioCacheService != null) {
						String url = playlist
								.getUri(itemId);
						audioCacheService.setItemSize(url, 0);
						needUpdate = true;
					}
				}
				if (needUpdate) {
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Both groups play the track and count as a play event.
		case 14:
		case 15:
			playTrack(itemId);
			trackEvent = true;
			break;
		// Pause and stop act only when the service holds this same playlist and the item is its
		// current track.
		case 16:
			if (audioService != null && playlist != null) {
				if (playlist
						.isSameAs(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService
								.setAutoPlay(false);
						intent = new Intent(
								audioService.getPauseAction(),
								null, this,
								audioService.getClass());
						startService(intent);
					}
				}
			}
			break;
		case 17:
			if (audioService != null && playlist != null) {
				if (playlist
						.isSameAs(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService
								.setAutoPlay(false);
						intent = new Intent(
								audioService.getStopAction(),
								null, this,
								audioService.getClass());
						startService(intent);
					}
				}
			}
			break;
		case 19:
			// Deletes the cached file directly when bound, or through a DELETE intent otherwise.
			if (playlist != null) {
				AudioItem selectedItem = playlist
					.getItem(itemId);
				if (selectedItem != null) {
					if (audioCacheService != null) {
						audioCacheService
								.deleteCachedFile(selectedItem.uri);
					} else {
						intent = new Intent(
								"com.zalrabex.music90s.radio.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(
								"com.zalrabex.music90s.radio.extra.FROM_URI",
								selectedItem.uri);
						startService(intent);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}
		// Only groups 11, 14 and 15 reach here with trackEvent set.
		if (trackEvent) {
			getEventName();
			getActivityTitleForAnalytics();
		}

		return true;
	}

	@Override
	public void onTrackClick(int index) {
		// Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/** Called when the user long-clicks on a track. */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		// Nothing is added for an index the playlist rejects; the info entry needs a real item,
		// while the sound and share entries depend only on their flags, and every entry carries
		// the row index as its item id for onContextItemSelected.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem selectedItem = playlist.getItem(index);
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title);
				menu.add(6, index, 0,
					R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony; notification and alarm sounds do not.
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(1, index, 0,
					R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, index, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, index, 0,
					R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, index, 0,
					R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The sound type and track are stored first, because the OK button leaves for the system
	 * screen and onActivityResult resumes from these fields.
	 */
	private void requestWriteSettingsPermission(int typeOfSound, int trackIndex) {
		pendingPermissionType = typeOfSound;
		pendingPermissionTrack = trackIndex;
		DialogInterface.OnClickListener dialogClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// default falls through into BUTTON_NEGATIVE, so any button other than OK abandons
				// the request.
				switch (which) {
				default:
				case DialogInterface.BUTTON_NEGATIVE:
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// Request code 50 is the one matched in onActivityResult.
					intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
					startActivityForResult(intent, 50);
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelClick = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), dialogClick, cancelClick);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Back from the write-settings screen, access is checked again, and only a granted
		// permission with both pending values set continues to setRingtoneOrSound.
		if (requestCode == 50) {
			if (!canWriteSettings()) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			} else {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					setRingtoneOrSound(pendingPermissionType, pendingPermissionTrack);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * The pending fields are written again so the rationale dialog's OK button can use
	 * pendingPermissionType as its request code; when storage permission is missing,
	 * onRequestPermissionsResult finishes the job, and when it is granted the sound is set now and
	 * the pending pair is cleared.
	 */
	private void setRingtoneOrSound(int typeOfSound, int trackIndex) {
		pendingPermissionType = typeOfSound;
		pendingPermissionTrack = trackIndex;
		// See if we need to request permission.
		if (ContextCompat.checkSelfPermission(Radio77475.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

		// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// OK asks for the permission; any other button, or cancelling the dialog, clears
				// the pending request.
				DialogInterface.OnClickListener dialogClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						default:
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(
								Radio77475.this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								pendingPermissionType);
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelClick = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), dialogClick, cancelClick);
			} else {
				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				typeOfSound);
			}
		} else {
			// Permission is already granted.
			switch (typeOfSound) {
			// Maps the request constant to the matching RingtoneManager type.
			case PERMISSION_REQUEST_RINGTONE:
				setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_ALARM_SOUND:
				setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			case PERMISSION_REQUEST_NOTIFICATION_SOUND:
				setRingtoneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			default:
				break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The request code is the sound type that was passed to requestPermissions, and the track
		// comes from pendingPermissionTrack stored before the prompt.
		switch (requestCode) {
		case PERMISSION_REQUEST_RINGTONE: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneForItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}

		case PERMISSION_REQUEST_ALARM_SOUND: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneForItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		}

		case PERMISSION_REQUEST_NOTIFICATION_SOUND: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneForItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending pair is cleared after any result, granted or not, so a later request starts
		// clean.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists react to a restart: the ad is refreshed, an EXPANDED status
		// runs a fresh expand, a SAVED status reloads with the one-day max age, and other statuses
		// are left alone.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio77475_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (status == PlaylistStatus.SAVED) {
					startPlaylistLoad(24 * 60 * 60 * 1000);
				}
			}
		}
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
		switch (id) {
		// The view is inflated once and kept in trackInfoView because onPrepareDialog fills it and
		// onSaveInstanceState reads its scroll offset; OK and cancel both clear showingTrackInfo
		// so the closed dialog no longer counts as showing.
		case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                null);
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
		case DIALOG_GETTING_TRACK_INFO:
		    // Cancelling this indeterminate dialog stops the lookup and removes the dialog, so the
		    // next showDialog builds a new one.
		    ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Acts only while a task exists; a cancel with no task leaves the dialog
                    // registered.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingTrack = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            dialog = progressDialog;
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
			case DIALOG_TRACK_INFO: {
		    // Sections are filled only while showingTrackInfo is set; each one shows its heading,
		    // divider and text for a non-empty value and hides all three otherwise, and the title
		    // falls back to the track_has_no_title text.
		    if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView text;
                    // Set title.
                    text = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                    if (text != null) {
                        if (trackInfoTitle != null
                                && trackInfoTitle.length() > 0) {
                            text.setText(trackInfoTitle);
                        } else {
                            text.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Set artist.
                    View artistHeading = trackInfoView
                        .findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView
                        .findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                    if (trackInfoArtist != null
                            && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    // Set album.
                    View albumHeading = trackInfoView
                        .findViewById(R.id.album_heading);
                    View albumLine = trackInfoView
                        .findViewById(R.id.album_line);
                    text = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null
                            && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    //Set year.
                    View yearHeading = trackInfoView
                        .findViewById(R.id.year_heading);
                    View yearLine = trackInfoView
                        .findViewById(R.id.year_line);
                    text = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                    if (trackInfoYear != null
                            && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    // Set shoutcast status.
                    View shoutcastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    // Set description.
                    View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView
                        .findViewById(R.id.description_line);
                    text = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The saved offset is applied through a posted runnable rather than at
                            // once, and it is restored only when a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(
                                            0,
                                            trackInfoScrollY);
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
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    // Returns after filling; the break below is reached only when the dialog is
                    // not marked as showing or its view is missing.
                    return;
                }
            }
            break;
        }
        case DIALOG_GETTING_TRACK_INFO: {
            // The lookup is driven by pendingTrack, which is set before showDialog and is saved in
            // onSaveInstanceState. With no pending track the progress dialog is removed with a toast.
            final AudioItem selectedTrack = pendingTrack;
            if (selectedTrack != null) {
                // Live streams skip tag reading. A status query runs only when isNewBadHtml
                // reports a URL other than lastBadHtml. Otherwise the dialog opens at once with
                // TrackInfo2.empty().
                if (selectedTrack.type.isLiveStream()) {
                    // Example: with lastBadHtml null, a stream uri gives true and the status task
                    // runs; once lastBadHtml holds that uri, the dialog opens at once with
                    // TrackInfo2.empty().
                    if (isNewBadHtml(selectedTrack.uri)) {
                        pendingTrack = selectedTrack;
                        // Get Shoutcast status of the stream.
                        StreamInfoTask2 streamStatusTask = new StreamInfoTask2(new Radio77475$15(this, selectedTrack));
                        infoTask = streamStatusTask;
                        streamStatusTask.execute(new String[] { selectedTrack.uri });
                        return;
                    }
                    showTrackInfo(selectedTrack, TrackInfo2.empty());
                    return;
                }

                pendingTrack = selectedTrack;
                // Assets are opened under playlist.folder when it is set, so folder "tracks" and
                // uri "a.mp3" give "tracks/a.mp3"; otherwise the uri is the asset path.
                if (selectedTrack.isAsset()) {
                    // Get info from asset (non-streaming source).
                    MetadataLoader assetTask = new MetadataLoader(new Radio77475$16(this, selectedTrack));
                    infoTask = assetTask;
                    try {
                        String filename = selectedTrack.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Radio77475$17(this, selectedTrack));
                        }
                        return;
                    }
                }
                // Get info from the stream.
                StreamInfoTask streamTask = new StreamInfoTask(new Radio77475$16(this, selectedTrack));
                infoTask = streamTask;
                streamTask.execute(new String[] { selectedTrack.uri });
                return;
            }
            if (handler != null) {
                handler.post(new Radio77475$18(this));
            }
            return;
        }
        default:
            break;
        }
	}

	/**
	 * This builds the info for a live stream. info may be null or TrackInfo2.empty(), compared by
	 * reference, and in both cases only the playlist title and description are shown.
	 */
	private void showTrackInfo(final AudioItem track, final TrackInfo2 info) {
	    // Clearing infoTask and pendingTrack first ends the lookup, so the progress dialog's
	    // cancel and onSaveInstanceState no longer see one.
	    infoTask = null;
		pendingTrack = null;
		if (handler != null) {
			// The dialog work runs in a runnable posted to handler: the progress dialog is removed
			// and the info fields are rebuilt before showDialog.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String status = "";
					// With real info the title gets the song title after two line separators, e.g.
					// the station title, a blank line, then the song; the status block says online
					// for a non-zero status, otherwise offline, then gives the listener counts and
					// the bitrate one per line.
					if (info != null && info != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");

						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = track.title + newLine + newLine + info.getSongTitle();
						} else {
							trackInfoTitle = track.title;
						}

						status = getString(info.status != 0 ? R.string.metadata_status_online: R.string.metadata_status_offline)
								+ newLine
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = track.title;

					}
					// Artist, album and year are blanked so onPrepareDialog hides those sections,
					// leaving only title, status and description.
					trackInfoShoutcast = status;
					trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
					trackInfoDescription = track.description;
					// The scroll starts at the top for a newly built dialog.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(track.uri);
				}
			});
		}
	}

	/**
	 * Static entry points that let other classes in the package reach this instance's private
	 * showTrackInfo and its info fields.
	 */
	static void showLiveTrackInfo(Radio77475 radio, AudioItem track, TrackInfo2 info) {
		radio.showTrackInfo(track, info);
	}

	static void clearTrackInfoTask(Radio77475 radio) {
		radio.infoTask = null;
	}

	static void clearPendingTrackInfoItem(Radio77475 radio) {
		radio.pendingTrack = null;
	}

	static void resetTrackInfoScroll(Radio77475 radio) {
		radio.trackInfoScrollY = 0;
	}

    /**
     * True only for a non-null url that differs from lastBadHtml: with lastBadHtml "u1", "u2"
     * gives true, "u1" gives false, and null gives false.
     */
    private boolean isNewBadHtml(String url) {
		String lastUrl = lastBadHtml;
		String newUrl = url;
		boolean needNewPage;
		if (newUrl != null) {
			if (!newUrl.equals(lastUrl)) {
				needNewPage = true;
			} else {
				needNewPage = false;
			}
		} else {
			needNewPage = false;
		}
		return needNewPage;
	}

	/**
	 * The same click listener serves OK and Cancel, so callers switch on the button id; back or a
	 * touch outside goes to onCancel.
	 */
	private void showConfirmDialog(String message, final DialogInterface.OnClickListener onClick, final DialogInterface.OnCancelListener onCancel) {
	 	new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick)
				.setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
	}

	/**
	 * Returns "radio_event"; lower-casing leaves it unchanged.
	 */
	private static String getEventName() {
		String eventName = "radio" + "_event";
		return eventName.toLowerCase();
	}

	/**
	 * The manager gets a playlist built without adding tracks, with this class's id and modes,
	 * through setCurrentPlaylist before the service starts, and the intent carries the four array
	 * ids, the JSON file name and a request to save afterwards; a PLAYLIST_EXPANDED broadcast or
	 * an ERROR_EXPANDING status later hides the spinner.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77475.PlaylistManager.action.EXPAND", null, getApplicationContext(),
			Radio77475_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Radio77475/radio_playlist_406541_432666_77475";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();

		Radio77475_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77475_track_files);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77475_track_titles);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77475_track_descriptions);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77475_track_types);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME",
			"Radio77475_playlist.json");
		intent.putExtra(
			"com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * With the menu built the spinner shows at once; before that, the request waits in
	 * startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		boolean startProgress;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgress = false;
		} else {
			startProgress = true;
		}
		startProgressWhenReady = startProgress;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void refreshList() {
		// Returns early while recyclerView is null.
		if (recyclerView == null) {
			return;
		}
		// The adapter is created on the first call and afterwards only given the new playlist, so
		// the RecyclerView keeps a single adapter.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_radio77475));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
			    adapter.setPlaylist(playlist);
			}
		}
		// The row position comes back from the index stored by saveListState.
		restoreListScroll();

		// An auto-start needs both playlist and service; without them onServiceConnected may start
		// it later. A track starts when the service is stopped, or paused on another playlist,
		// since && binds tighter than ||, so a pause on this same playlist is left alone;
		// autoPlayTrack is used up whether or not a track started.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a pending start the method ends here.
				if (!startPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			startPlayPending = false;
		}
	}

	/**
	 * Preferences file for the shuffle and repeat modes; restoreListScroll and saveListState use
	 * the activity's own preferences instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity",
			Context.MODE_PRIVATE);
	}

	/**
	 * Source order: the activity's playlist, then the service's shuffle mode, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode playlistMode = null;
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					playlistMode = audioService.getShuffleMode();
				} else {
					playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return playlistMode;
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, which may be the
	 * same object after onServiceConnected, then stores its name under PLAYLIST_MODE with a
	 * synchronous commit.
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
	 * The service gets the mode through setRepeatMode, the local playlist gets it directly, and
	 * its name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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

	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// A missing key scrolls to row 0.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			// NO_POSITION, when no row is fully visible, is stored as 0; the player state name and
			// current index are written alongside when a playlist exists.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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

	/**
	 * The max age travels as a long extra; onCreate passes one day or 0, and onRestart passes one
	 * day.
	 */
	private void startPlaylistLoad(long maxAgeMillisecs) {
		Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77475.PlaylistManager.action.LOAD", null, this,
			Radio77475_PlaylistManager.class);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77475_playlist.json");
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * The intent carries only the file name, so the playlist itself is handed over through
	 * setCurrentPlaylist before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
			"com.zalrabex.music90s.radio.Radio77475.PlaylistManager.action.SAVE", null, this,
			Radio77475_PlaylistManager.class);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME",
			"Radio77475_playlist.json");
		Radio77475_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/** Hands a newly loaded playlist to the audio service, keeping the current track if possible. */
	private void setPlaylistOnService(Playlist newPlaylist) {
		// Without a playlist already on the service, the new one is set directly.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				// When the service's playlist matches this activity's playlist the index step is
				// skipped; a service playlist with another identity returns here and the service
				// is left untouched.
				if (!currentPlaylist.matches(playlist)) {
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Example: a service index of 3 whose item equals the current item stays 3; an
					// index of -1, or a mismatch, searches the new playlist by item and then by
					// uri, so an item found at 5 gives 5.
					int index = currentPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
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
					// An index the new playlist rejects, such as -1, leaves its current index as
					// it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied whenever the service already had a playlist.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * All three conditions must hold: a bound cache service, a non-empty id, and an existing file
	 * at the path the service reports.
	 */
	private boolean isCachedFileAvailable(String fileId) {
		return audioCacheService != null && fileId != null && fileId.length() > 0
			&& new File(audioCacheService.getFilePath(fileId)).exists();
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad goes into the same container as in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	/**
	 * The check the receivers, buttons and sync use to decide whether service state belongs to
	 * this screen.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Takes the manager's results while the activity is started and swaps this activity's playlist
	 * for the one the manager holds.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalrabex.music90s.radio.Radio77475.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isPlaying;
				// isPlaying is decided before this.playlist is replaced: true when the service has
				// no playlist or holds one with the same identity; it is false when audioService
				// is null, so the audioService calls it guards have a service.
				if (audioService == null) {
					isPlaying = false;
				} else {
					Playlist currentPlaylist = audioService
						.getPlaylist();
					isPlaying = (currentPlaylist == null || currentPlaylist
						.isSameAs(playlist));
				}

				// The repeat and shuffle modes are read from the old playlist first so the loaded
				// one inherits them.
				Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist playlistObject = Radio77475_PlaylistManager
					.getCurrentPlaylist();
				if (playlistObject != null) {
					// A loaded playlist keeps the current repeat mode and gets the current shuffle
					// mode. It is then given to the service, shown in the list and saved back.
					playlist = playlistObject;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					setPlaylistOnService(playlist);
					refreshList();
					// The loaded playlist is written back to the file through savePlaylist.
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(
							playlist);
						audioService.playerType = 3;
					}

					syncPlayerUi();
					// A paused service on this playlist restarts the time blinker.
					if (audioService != null && isPlayingCurrentPlaylist()
					    && audioService.getState() == AudioService.PlaybackState.Paused) {
					    if (progressBlinker != null) {
		                    progressBlinker.start();
		                }
					}
				}

			} else if ("com.zalrabex.music90s.radio.Radio77475.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A load that found nothing triggers an expand from the resource arrays.
				expandPlaylist();
			} else if ("com.zalrabex.music90s.radio.Radio77475.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The same hand-over as for a load, without the save or the blink check, and the
				// spinner is hidden afterwards.
				boolean isPlaying;
				if (audioService == null) {
					isPlaying = false;
				} else {
					Playlist currentPlaylist = audioService
						.getPlaylist();
					isPlaying = (currentPlaylist == null || currentPlaylist
						.isSameAs(playlist));
				}

				Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist playlistObject = Radio77475_PlaylistManager
					.getCurrentPlaylist();
				if (playlistObject != null) {
					playlist = playlistObject;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					setPlaylistOnService(playlist);
					refreshList();

					if (isPlaying) {
						audioService.setPlaylist(
							playlist);
						audioService.playerType = 3;
					}

				}

				hideRefreshAction();
			} else if ("com.zalrabex.music90s.radio.Radio77475.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Disregard.
			} else if ("com.zalrabex.music90s.radio.Radio77475.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status must name a PlaylistStatus constant, since valueOf throws on any
				// other string; only ERROR_EXPANDING has an effect here.
				String status = intent
					.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus statusObject = PlaylistStatus
						.valueOf(status);
					switch (statusObject) {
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

	/**
	 * Both ringtone results are received and ignored.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Disregard.
			} else if ("com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action)) {
				// Disregard.
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this activity's playlist.
			boolean isPlaying = isPlayingCurrentPlaylist();

			if (!isPlaying) {
				return;
			}

			if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
				// The state must name a PlaybackState constant; valueOf throws on any other text
				// and on null.
				String state = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
				intent.getIntExtra(
					"com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
				// Preparing shows the pause controls, stops the blinker and resets seek bar and
				// time to 0:00, with the service's now-playing text as the title.
				case Preparing:
					if (audioService != null) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					updatePlayPauseButtons(true);
					stopProgressBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				// Stopped looks the seek bar up again, resets it, shows play, and blanks the title
				// unless it is already the no_track text.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");

					updatePlayPauseButtons(false);
					stopProgressBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// Playing resyncs from the service and shows the pause controls; Paused shows play
				// and starts the blinker.
				case Playing:
					syncPlayerUi();

					updatePlayPauseButtons(true);
					stopProgressBlinking();
					break;
				case Paused:
				    updatePlayPauseButtons(false);
					if (progressBlinker != null) {
					    progressBlinker.start();
					}
					break;
				default:
					break;
				}
				// The list is redrawn after every state change so the rows can show the new state.
				RecyclerView.Adapter adapter = recyclerView
					.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// Both branches show the formatted position; the seek bar is moved only when it
				// has been looked up.
				int position;
				if (seekBar != null) {
					position = intent.getIntExtra(
						"com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					position = intent.getIntExtra(
						"com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String title = intent
					.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
				// An empty title becomes the no_track text; while the service is stopped, a
				// non-empty title is replaced with an empty one unless the status is null or
				// already the no_track text.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							title = "";
						}
					}
				}
				setTrackTitle(title);
			} else if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)) {
				// Disregard.
			} else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a missing one leaves it unchanged.
				String error = intent
					.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * statusText is set even when no view exists yet, so the text is still saved in
	 * onSaveInstanceState.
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

	/**
	 * Acts only when the service plays this playlist; the title is refreshed only while
	 * trackTitleView is null, which onStop and playTrack arrange, and a position of -1 shows 0:00.
	 */
	private void syncPlayerUi() {
		if (audioService != null) {
			boolean isPlaying = isPlayingCurrentPlaylist();
			String title = null;
			if (isPlaying) {
				if (audioService.isActive()) {
					if (trackTitleView == null) {
						title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						if (currentTimeView != null) {
						    // Removing any queued progressUpdater before reposting it one second
						    // later keeps a single update chain running.
						    currentTimeView.removeCallbacks(progressUpdater);
						    currentTimeView.postDelayed(progressUpdater, 1000);
						}
					}
				} else {
				    setTimeText("0:00");
				}
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}


	/**
	 * Pause shows and play hides only when the caller asks for pause controls and the service
	 * plays this playlist; in every other case play shows.
	 */
	private void updatePlayPauseButtons(boolean forcePauseControls) {
	    boolean showPauseControls;
	    if (!forcePauseControls
	            || !isPlayingCurrentPlaylist()) {
            showPauseControls = false;
	    } else {
	        showPauseControls = true;
	    }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseControls) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseControls) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
	}

	/**
	 * Each tick moves the seek bar and time label to the service position, showing 0:00 for -1,
	 * and posts itself again after 1000 ms while the service is playing, on the seek bar when
	 * present and otherwise on the time label.
	 */
	private Runnable progressUpdater = new Runnable() {
	    @Override
	    public void run() {
	        if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    // Reposting only while playing lets the chain end after a pause or stop;
                    // syncPlayerUi starts a new one.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
	    }
	};

	/**
	 * Each run flips the time label between visible and invisible; stopProgressBlinking leaves it
	 * visible.
	 */
	private BlinkController progressBlinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
			    if (blinkVisible) {
			        currentTimeView.setVisibility(View.VISIBLE);
			    } else {
			        currentTimeView.setVisibility(View.INVISIBLE);
			    }
			    blinkVisible = !blinkVisible;
			}
		}
	});

	private void setTimeText(String text) {
	    // The label is looked up lazily, so updates keep working after onStop.
	    if (currentTimeView == null) {
	        currentTimeView = (TextView) findViewById(R.id.time_current);
	    }
		if (currentTimeView != null) {
	        currentTimeView.setText(text);
	    }
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			Intent intent;
			int id = view.getId();
			// Play gives the service this playlist and asks for its current index, or 0 without a
			// playlist.
			if (id == R.id.play) {
			    if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(
                        audioService.getPlayAction(), null, this,
                        audioService.getClass());
                    int trackIndex;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }
                    intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra(
                        "com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
			} else if (id == R.id.pause) {
		        if (audioService != null) {
		            intent = new Intent(audioService
		                .getPauseAction(), null, this,
		                audioService.getClass());
		            startService(intent);
		        }
		    } else if (id == R.id.stop) {
		        if (audioService != null) {
		            intent = new Intent(audioService
						.getStopAction(), null, this,
		                audioService.getClass());
		            startService(intent);
		        }
		    } else if (id == R.id.prev) {
                // With the service on this playlist, previous and next are sent to it; otherwise
                // only the local playlist's cursor moves and the list is redrawn.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService
                        .getPreviousAction(), null, this, audioService
                        .getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView
                            .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        int errorId = R.string.error_no_playlist;
                        Toast.makeText(this, errorId,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService
                        .getNextAction(), null, this, audioService
                        .getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView
                            .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        int errorId = R.string.error_no_playlist;
                        Toast.makeText(this, errorId,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new
                // state.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its
                // toast.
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

	/**
	 * The item comes from the adapter, which must be a PlaylistAdapter; without an item or a
	 * service only the local index moves.
	 */
	private void playTrack(int trackIndex) {
	    if (playlist != null) {
	        playlist.setCurrentIndex(trackIndex);
	    }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audio = null;
        if (adapter != null) {
            audio = (AudioItem) adapter.getItem(trackIndex);
        }
		if (audio != null && audioService != null) {
		    audioService.setPlaylist(playlist);
		    audioService.playerType = 3;
		    audioService.setAutoPlay(false);
		    Intent intent = new Intent(
		        audioService.getPlayAction(), null, this,
		        audioService.getClass());
		    intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", trackIndex);
		    startService(intent);
		    // Nulling trackTitleView makes syncPlayerUi fetch the new now-playing text.
		    trackTitleView = null;
			// When not bound, the PLAY intent itself is used for the bind, and onServiceConnected
			// later syncs the UI.
			if (!audioServiceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
			} else {
                syncPlayerUi();
			}
		}
	}

	/**
	 * Example: title "T", no album, artist "B" and year "Y" give "T (B, Y)", and with album "A" as
	 * well it is "T (A, B, Y)"; a remote track adds a space and its uri. Without a title the inner
	 * text is just the uri, or empty when there is none, and the result is always wrapped in the
	 * listening_to string.
	 */
	private String getNowPlayingText(AudioItem currentTrack) {
		String innerText = "";
		if (currentTrack != null) {
			String title = currentTrack.title;
			if (title != null && title.length() > 0) {
				String album = currentTrack.album;
				String artist = currentTrack.artist;

				String year = currentTrack.year;

				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;

				boolean haveYear = year != null && year.length() > 0;
				if (haveAlbum || haveArtist || haveYear) {
					title += " (";
					if (haveAlbum) {
						title += album;
						if (haveArtist) {
							title += ", " + artist;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else {
						if (haveArtist) {
							title += artist;
							if (haveYear) {
								title += ", " + year;
							}
						} else if (haveYear) {
							title += year;
						}
					}
					title += ")";
				}
				if (currentTrack.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += currentTrack.uri;
				}
				innerText = title;
			} else {
				String url = currentTrack.uri;
				if (url != null && url.length() > 0) {
					innerText = currentTrack.uri;
				}
			}
		}
		String fullText = getString(R.string.listening_to, innerText);
		return fullText;
	}

	/**
	 * Checks in order: mounted storage, a playlist, a valid index and item, not a live stream, and
	 * telephony for the ringtone type, each failure with its own toast; only then does
	 * SetRingtoneService get the item, folder and type, and its result broadcasts reach
	 * SetRingtoneReceiver.
	 */
	private void setRingtoneForItem(int trackIndex, int typeOfSound) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audio = null;
				if (playlist.isValidIndex(trackIndex)) {
					audio = playlist.getItem(trackIndex);
				}
				if (audio != null) {
					if (audio.type.isLiveStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(typeOfSound)),
							Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && typeOfSound == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra(
							"com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", audio);
						intent.putExtra(
							"com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra(
							"com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", typeOfSound);
						startService(intent);
					}
				} else {
					int errorId = R.string.error_could_not_get_selected_item;
					Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
				}
			} else {
				int errorId = R.string.error_no_playlist;
				Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(typeOfSound)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Every caller in this class passes one of the three RingtoneManager types; any other value
	 * throws.
	 */
	private String getRingtoneTypeName(int typeOfSound) {
		int typeNameResId;
		switch (typeOfSound)
		{
		case RingtoneManager.TYPE_RINGTONE:
			typeNameResId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeNameResId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			typeNameResId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + typeOfSound);
		}
		return getString(typeNameResId);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Below API 23 writing system settings needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * On connect the UI is synced first, and the blinker starts for a service paused on this
	 * playlist.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder must be a ServiceBinder, and the service is read through its serviceReference.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference
                .get();
			audioServiceBound = true;

			syncPlayerUi();
			if (audioService != null && isPlayingCurrentPlaylist()
			    && audioService.getState() == AudioService.PlaybackState.Paused) {
	            if (progressBlinker != null) {
                    progressBlinker.start();
                }
			}
			// A non-empty service playlist with the same identity replaces this.playlist so both
			// share the service's object; an empty or missing one is replaced with this playlist,
			// and a different non-empty one is left as it is.
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					if (playlist.isSameAs(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// A pending auto-play track takes priority over startPlayPending, and both are
				// cleared once used.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlayPending = false;
				} else if (startPlayPending) {
					playTrack(0);
					startPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioServiceBound = false;
		}
	};

	/**
	 * On connect the cache service is pointed at its data file and preloads this screen's own one.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference
                .get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Radio77475_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheHelper = null;
		}
	};

	/**
	 * Reads and updates the activity's playlist and cache service through activity, which must be
	 * set before execute, and returns whether any cache entry changed.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio77475 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean anyChanged = false;
			// Sync the cache state of each track with the cached files and the player.
			if (playlist != null && activity.audioCacheService != null) {
				boolean wifiOnly = NetworkState.isConnected();
				boolean autoCache = NetworkState.isDownloadAllowed();

				// With a service, each track's cache entry is reconciled with the cached files and
				// with what the service is playing.
				if (activity.audioService != null) {
					boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentTrack = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean active = item.isSameAs(currentTrack);
							// A cached entry loses its flag unless wifiOnly holds and its file
							// exists; a DOWNLOADED entry without the flag gains it under the same
							// condition, or falls back to NONE.
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService
									.getCacheItem(url);
								if (cacheItem.cached) {
									if (!(wifiOnly && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(url, false);
										anyChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (wifiOnly && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemStatus(
											url,
											CacheItem.CacheState.NONE);
									}
									anyChanged = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries are downloaded when autoCache allows it, and an
								// entry still marked PLAYING or STREAMING that is not the current
								// track becomes STOPPED.
								if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService
											.downloadFile(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING) && (!isCurrent || !active)) {
									activity.audioCacheService.setItemStatus(url,
										CacheItem.CacheState.STOPPED);
									anyChanged = true;
								}
							}
							// The current track takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused, and no change when
							// stopped.
							if (isCurrent && active) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService
									.setItemStatus(
										url,
										newState);
								anyChanged = true;
							}
						}
					}
				} else {
					// Without a service only the cached flag and the DOWNLOADED state are
					// reconciled.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService
									.getCacheItem(url);
								if (cacheItem.cached) {
									if (wifiOnly && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (wifiOnly && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemStatus(
											url,
											CacheItem.CacheState.NONE);
									}
								}
								anyChanged = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return anyChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The list is redrawn only when something changed and the task was not cancelled.
			boolean changed = (Boolean) result;
			if (!isCancelled()) {
				if (changed) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView
							.getAdapter();
						if (adapter != null) {
						    adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * onReceive is empty, so every broadcast it gets is ignored.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

}
