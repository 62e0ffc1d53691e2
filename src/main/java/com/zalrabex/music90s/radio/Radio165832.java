/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * with a transport bar, a track context menu and a track info dialog. onCreate either builds the
 * playlist from resource arrays or asks the playlist manager service to load or expand it. onStart
 * binds the audio service and registers three local receivers, and onStop undoes both. The audio
 * receiver keeps the buttons, title, time and list rows current, and the manager receiver swaps in
 * newly loaded or expanded playlists and syncs them with the service. Track info, sound setting
 * and downloads each pass through fields such as pendingTrackItem or pendingRequestCode, which
 * hold state between asynchronous steps.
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
 * Implements three listener interfaces, so refreshTrackList passes this one instance to the
 * PlaylistAdapter for each role, and onClick handles every transport button.
 */
public class Radio165832 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.ContextMenuListener
{
	private static boolean featureEnabled = true;

	/**
	 * Static and shared by every instance; its only use is isParentReachable, which passes it the
	 * "material" key.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	/**
	 * Holds the palette swatch from onToolbarSwatchReady, which paints it on the music controls
	 * background; it stays 0 until a swatch other than -1 arrives.
	 */
	private int toolbarColor;

	/**
	 * -1 means no station has been chosen yet, and onCreate fills it from
	 * StationNames.getDefaultIndex. The share paths use it to name the station when no track text
	 * is available.
	 */
	int defaultStationId = -1;

	/**
	 * Holds the last text passed to setTrackTitle. It is saved under "StatusText" and shown again
	 * on recreation, and the Stopped handling compares it with the no_track string to decide
	 * whether to blank the title.
	 */
	private String statusText;

	// Worker to process and sync cached files with the playlist.
	private SyncCacheTask cacheSyncTask;

	// Audio service broadcast receiver.
	private AudioServiceReceiver audioReceiver;

	// SetRingtone service broadcast receiver.
	private SetRingtoneReceiver setRingtoneReceiver;

	// Playlist manager broadcast receiver.
	private PlaylistManagerReceiver playlistReceiver;

	// Local broadcast manager.
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Root of the track info dialog, inflated once in onCreateDialog. onPrepareDialog fills it,
	 * and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the description in the info dialog. It is saved only while the
	 * dialog is showing, reapplied through a posted scrollTo, and reset to 0 each time new info is
	 * shown.
	 */
	int trackInfoScrollY;
	/**
	 * These track info strings are filled by showTrackInfo and survive recreation through the
	 * saved bundle. A null or empty value hides that section of the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. While it is non-null, preparing dialog 3 starts a loader
	 * for it, and it is saved as a parcelable so a fetch in progress is noticed after recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata loader. The progress dialog's cancel handler cancels it, and
	 * showTrackInfo clears it once a result is handled.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Address compared by isNewHtml, and a live stream whose uri equals it skips the metadata
	 * query. It is volatile so a write on one thread is seen by the next read on another.
	 */
	volatile String lastBadHtml;

	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm, as the switches below map them) and track
	 * position kept across permission requests. -1 means nothing is pending, and each result or
	 * cancel resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	// Indicates the playlist can be expanded.
	private boolean playlistExpandable;

	// If true, start playing the first track as soon as we get the playlist.
	private boolean playFirstPending;

	// Set while a configuration change is retaining the activity state.
	private boolean retainingConfig;
	
	// List with the playlist.
	protected RecyclerView trackList;
	/**
	 * Used by saveListPosition and restoreListPosition to read and restore the first visible row.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh action whose action view is expanded as a progress indicator. It is null before the
	 * menu exists and when the refresh item is removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation request that arrived before the menu existed;
	 * onCreateOptionsMenu starts the animation and startRefreshAnimation clears the flag.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Keeps the refresh item in the options menu. It is set only when the playlist is expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the info dialog should show its contents; the OK button and cancel clear it.
	 */
	boolean showingTrackInfo;

	// player type
	private PlayerType playerType = PlayerType.STREAM;
	
	// Current playlist.
	private Playlist playlist;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private PendingLoader cacheBinder;

	/**
	 * A single Toast is reused so repeated mode changes replace the visible message instead of
	 * queueing new toasts.
	 */
	private Toast toast = null;

	// Toolbar color (initially unset).
	private int themeColor	= -536870913;

	// Toolbar color, adjusted for better contrast.
	private int accentColor	= -536870913;

	// Service connection.
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called and reset in onStop, so onStart does not issue a second bind
	 * while one is still pending.
	 */
	private boolean serviceBinding = false;

	/**
	 * Obtained from the binder in playerConnection; it is null until the service connects, so
	 * every action checks it first.
	 */
	private AudioService audioService;

	/**
	 * When this is null, the download and delete actions fall back to starting AudioCacheService
	 * with an intent instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private boolean audioCacheBound;

	/**
	 * With these initial values the track context menu gets a share entry but no ringtone,
	 * notification or alarm entries, and the matching selection cases do nothing.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	// Progress bar for the audio playback.
	private SeekBar progressBar;

	// Text view to display the current time.
	private TextView currentTimeView;

	// Text view to display the current track title.
	private TextView trackTitleView;
	
	// Toggles the visibility of the current time view while paused.
	private boolean blinkVisible = false;
	/**
	 * Each run of this runnable flips the elapsed time view between visible and invisible, which
	 * makes it blink while playback is paused. Callers set the view VISIBLE after stopping the
	 * controller because the last flip may have left it hidden.
	 */
	private BlinkController blinkTask = new BlinkController(new Runnable()
		{
			@Override
			public final void run()
			{
				if (Radio165832.this.currentTimeView != null)
				{
					if (Radio165832.this.blinkVisible)
					{
						Radio165832.this.currentTimeView.setVisibility(View.VISIBLE);
					}
					else
					{
						Radio165832.this.currentTimeView.setVisibility(View.INVISIBLE);
					}
					// The flag flips after it is applied, so consecutive runs alternate between
					// visible and invisible.
					Radio165832.this.blinkVisible = !Radio165832.this.blinkVisible;
				}
			}
		});

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Created with the activity on the thread that builds it, and used to post dialog work from
	 * the track info paths.
	 */
	private final Handler handler = new Handler();
		
	/**
	 * Default display rotation captured in onCreate; -1 means it was not read.
	 */
	private int displayRotation = -1;

	// Play this track as soon as the service is ready.
	private int autoPlayTrack = -1;
	
	/**
	 * Request code 50 comes from requestWriteSettingsPermission's trip to the system settings
	 * screen. If the permission is now granted and a sound request is pending, the request resumes
	 * with the storage check; otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (this.canWriteSettings())
			{
				// set sound for pending track.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					this.requestStorageAndSetSound(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		// Other request codes reach the superclass unchanged.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}	

	/**
	 * The order matters. Controls are inflated before buttons are looked up, the list is set up
	 * before any playlist arrives, and saved state is read before the decision to load, build or
	 * wait for the playlist, because that decision depends on the restored flags.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title.
        this.setToolbarTitle(R.string.Radio165832_activity_title);

		// Inflate and attach music controls to content area.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The stub exists only on the first inflate, so the null check covers layouts without it.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);		
			// NO_ID keeps the inflated root's own id instead of giving it the stub's inflated id.
			stub.setInflatedId(ViewStub.NO_ID);
			
			View v = stub.inflate();
			if (v == null)
				stub.setVisibility(View.GONE);
		}		
		
		// Attach button click events.
		if (this.playButton == null)
		{
			// Each button is looked up only if it is not already cached, and a missing button gets
			// no listener.
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this);
		}

		if (this.stopButton == null)
		{
			this.stopButton = (ImageButton)this.findViewById(R.id.stop);
		}
		if (this.stopButton != null)
		{
			this.stopButton.setOnClickListener(this);
		}

        // Set up the track list.
		this.trackList = (RecyclerView)this.findViewById(R.id.recycler);
		// Row changes do not alter the RecyclerView's own size, so the list can skip a full
		// relayout when the adapter changes.
		this.trackList.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(layoutManager);

		// Resolves the default station only once per instance.
		if (this.defaultStationId == -1)
		{
			this.defaultStationId = StationNames.getDefaultIndex(this);
		}

		// Retrieve previously saved data, if any.
		boolean shouldBeShowingTrackInfo = false;
		// These keys must match the ones written in onSaveInstanceState, including the spelling
		// "LastBad7Html".
		if (savedInstanceState != null)
		{
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending item means a fetch was still running, which forces a fresh
			// playlist load below with a maximum age of 0.
			if (this.pendingTrackItem != null)
			{
				shouldBeShowingTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
			{
				// Update status text on activity recreation after a configuration change.
				this.setTrackTitle(this.statusText);
			}

			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get data from activity intent data.
	    Intent intent = this.getIntent();
	    // Intent extras are read only on first creation; after recreation autoPlayTrack stays -1,
	    // so a rotation does not restart the requested track.
	    if (intent != null && savedInstanceState == null)
	    {
			// A value of 0 or more is played once both the service and the playlist are ready, in
			// onServiceConnected or refreshTrackList, whichever runs with both available.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Load or build playlist.
		this.playFirstPending = false;

		// If the playlist is already being loaded or expanded, don't
		// load it now.
		if (!Radio165832_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Check if the playlist must be expanded.
			// Otherwise, build it from the resources.
			this.playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio165832_track_types,
				R.array.Radio165832_track_files);
			// For an expandable playlist the manager loads the saved file with a maximum age of 0
			// ms while the info dialog is showing or being fetched, and 86,400,000 ms (24 hours)
			// otherwise; the receiver handles the result.
			if (this.playlistExpandable)
			{
				this.needRefreshAction = true;
				this.loadPlaylist(this.showingTrackInfo || shouldBeShowingTrackInfo ? 0L : 86400000L);
			}
			else
			{
				// A non-expandable playlist is built here from the four resource arrays and shown
				// at once without going through the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio165832/radio_playlist_406541_432666_165832";
				Playlist.PlaylistExpander withResources = expander.addTracks(this,
					R.array.Radio165832_track_files,
					R.array.Radio165832_track_titles,
					R.array.Radio165832_track_descriptions,
					R.array.Radio165832_track_types);
				// In onCreate both playlist and audioService are still null, because binding
				// happens in onStart, so getPlaylistMode returns SEQUENTIAL here and repeat always
				// starts OFF.
				withResources.source = Playlist.PlaylistSource.AUTOMATIC;
				withResources.shuffleMode = this.getPlaylistMode();
				withResources.repeatMode = Playlist.RepeatMode.OFF;
				withResources.ownerClassName = this.getClass().getName();
				this.playlist = withResources.build();
				this.refreshTrackList();
			}
		}
		else
		{
			// On a fresh start while the manager is busy, expandability is recomputed. After
			// recreation the restored flags are kept.
			if (savedInstanceState == null)
			{
				this.needRefreshAction = this.playlistExpandable =
					Playlist.isExpandable(this,
					R.array.Radio165832_track_types,
					R.array.Radio165832_track_files);
			}

			// An expansion already in progress shows the refresh indicator, or defers it until the
			// menu exists.
			if (Radio165832_PlaylistManager.isExpanding(this))
			{
				// Refresh in progress; show the progress indicator.
				this.startRefreshAnimation();
			}
		}
		
		// The volume keys control the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Attach the content ad layout.
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        
		// Rotation of the default display, read once.
		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			this.displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarColor take its text color from the toolbar_theme attribute.
		this.applyToolbarColor(-1); 
    }

	/**
	 * Managed dialogs are created once per id and reused, so this builds only their shells and
	 * onPrepareDialog fills them each time they are shown. Id 2 is the info dialog and id 3 is the
	 * indeterminate progress dialog shown while metadata loads.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch(id)
		{
			// Track info dialog.
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// Inflated with no parent because the AlertDialog hosts it; the view is kept in a
				// field so onPrepareDialog and onSaveInstanceState can reach its children.
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						    @Override
						    public final void onClick(DialogInterface dialog, int which)
						    {
								// Both OK and cancel clear the flag, so saved state no longer
								// records the dialog as showing and onPrepareDialog stops filling
								// it.
								Radio165832.this.showingTrackInfo = false;
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								Radio165832.this.showingTrackInfo = false;
							}
						}).create();
				break;
			}

			// Getting track info progress dialog.
			case 3:
			{
				ProgressDialog d = new ProgressDialog(this);
				dialog = d;
				d.setMessage(this.getString(R.string.getting_track_info));
				d.setIndeterminate(true);
				// Cancelling stops the loader and forgets the item. removeDialog discards the
				// cached instance, so the next showDialog(3) builds a fresh one.
				d.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							if (Radio165832.this.trackInfoTask != null)
							{
								Radio165832.this.trackInfoTask.cancel(true);
								Radio165832.this.trackInfoTask = null;
								Radio165832.this.pendingTrackItem = null;
								Radio165832.this.removeDialog(3);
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

	/**
	 * For id 2 this copies the track info fields into the view. For id 3 it starts the metadata
	 * fetch for pendingTrackItem, so showing dialog 3 is what starts the loaders.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
			case 2:
				// Nothing is filled while the flag is off or before the view exists.
				if (!this.showingTrackInfo || this.trackInfoView == null)
					break;

				TextView titleText = (TextView)this.trackInfoView.findViewById(
					R.id.title_text);

				if (titleText != null)
				{
					// A null or empty title shows the track_has_no_title string instead.
					titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle :
						this.getString(R.string.track_has_no_title));
				}

				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)this.trackInfoView.findViewById(
					R.id.artist_text);
					
				// Heading, divider and text of each section are toggled together. GONE rather than
				// INVISIBLE removes an empty section without leaving a gap, and the album, year,
				// shoutcast and description blocks below follow the same rule.
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)this.trackInfoView.findViewById(
					R.id.album_text);
					
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)this.trackInfoView.findViewById(
					R.id.year_text);
					
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)this.trackInfoView.findViewById(
					R.id.shoutcast_text);
					
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)this.trackInfoView.findViewById(
					R.id.description_text);
					
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after layout, when the description
						// height is known and scrollTo can reach the saved offset.
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							// Restore the saved scroll position once laid out.
							scrollView.post(new Runnable() {
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, Radio165832.this.trackInfoScrollY);
									}
								});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
				break;
			
			case 3:
			{
				// With no item to fetch, no loader starts; a runnable is posted to the handler
				// instead and the method returns.
				if (this.pendingTrackItem == null)
				{
					if (this.handler != null)
					{
						this.handler.post(new Radio165832$18(this));
					}
					return;
				}

				final AudioItem item = this.pendingTrackItem;
				// Live streams use StreamInfoTask2. Other items use MetadataLoader for assets and
				// StreamInfoTask for remote files, and each loader is stored in trackInfoTask so
				// the cancel handler can stop it.
				if (item.type.isLiveStream())
				{
					// Query the stream for its metadata unless this address
					// matches the last bad one; then show the item as it is.
					if (this.isNewHtml(item.uri))
					{
						this.pendingTrackItem = item;
						Radio165832$15 metadataCallback = new Radio165832$15(this, item);
						StreamInfoTask2 streamInfoTask = new StreamInfoTask2(metadataCallback);
						this.trackInfoTask = streamInfoTask;
						// The result arrives in Radio165832$15.onLoaded(), which calls
						// showTrackInfo().
						streamInfoTask.execute(item.uri);
					}
					else
					{
						// A null uri, or one equal to lastBadHtml, skips the query;
						// TrackInfo2.empty() makes showTrackInfo show only the item's title and
						// description with no shoutcast block.
						this.showTrackInfo(item, TrackInfo2.empty());
					}
				}
				else
				{
					this.pendingTrackItem = item;
			
					Radio165832$16 metadataCallback = new Radio165832$16(this, item);
					// Asset tracks are opened with AssetManager.openFd, relative to the playlist
					// folder.
					if (item.isAsset())
					{
						MetadataLoader metadataLoader = new MetadataLoader(metadataCallback);
						this.trackInfoTask = metadataLoader;

						try
						{
							String audioFile = item.uri;
							String folder = this.playlist != null ? this.playlist.folder : null;
							// For example, folder "music" and uri "a.mp3" give "music/a.mp3"; a
							// null or empty folder leaves the uri as it is.
							if (folder != null && !"".equals(folder))
							{
								audioFile = folder + "/" + audioFile; 
							}
							// openFd throws an IOException when the asset cannot be opened as a
							// file descriptor, which leads to the catch below.
							metadataLoader.execute(this.getAssets().openFd(audioFile));
						}
						catch (IOException e)
						{
							// On failure the fetch state is cleared and an info dialog with only the
							// item's title and description is posted.
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackItem = null;
							if (this.handler != null)
							{
								this.handler.post(new Radio165832$17(this, item));
							}
						}
					}
					else
					{
						StreamInfoTask streamInfoTask = new StreamInfoTask(metadataCallback);
						this.trackInfoTask = streamInfoTask;
						streamInfoTask.execute(item.uri);
					}
				}
				break;
			}
		}
	}

	/**
	 * Transport buttons act through intents to the bound service and do nothing until audioService
	 * is set. Previous and next only move the local current index when the service is not on this
	 * playlist.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null) return;
		
		int id = v.getId();
		
		if (id == R.id.play)
		{
			// Start playback.
			if (this.audioService != null)
			{
				// The service receives the current playlist on every play press, so it plays this
				// list even if it held another one.
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 3;

				Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
					this.audioService.getClass());

				// Starts at the playlist's current index, or at 0 when there is no playlist.
				intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX",
					this.playlist != null ? this.playlist.getCurrentIndex() : 0);

				intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);

				this.startService(intent);
							
				getEventName();
				this.getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (this.audioService != null)
			{
				Intent intent = new Intent(this.audioService.getPauseAction(), null, this,
					this.audioService.getClass());
				this.startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (this.audioService != null)
			{
				Intent intent = new Intent(this.audioService.getStopAction(), null, this,
					this.audioService.getClass());
				this.startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// If the service is on this playlist it moves the track; otherwise only the
			// highlighted row moves, and nothing starts playing.
			if (this.isPlayingOurPlaylist())
			{
				Intent intent = new Intent(this.audioService.getPreviousAction(), null, this,
					this.audioService.getClass());
				this.startService(intent);
			}
			else if (this.playlist != null)
			{
				this.playlist.previous();
				RecyclerView.Adapter adapter = this.trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (this.isPlayingOurPlaylist())
			{
				Intent intent = new Intent(this.audioService.getNextAction(), null, this,
					this.audioService.getClass());
				this.startService(intent);
			}
			else if (this.playlist != null)
			{
				this.playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = this.trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Any mode other than SEQUENTIAL counts as on, so a press switches it to SEQUENTIAL.
			if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
					this.getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
					this.getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode each
			// time.
			Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(this.playlist);
			switch (repeatMode)
			{
				case OFF:
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						this.getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						this.getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					this.setRepeatMode(Playlist.RepeatMode.OFF,
						this.getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Attach the content ad layout.
		AdManager.loadContentAd(this,
			(LinearLayout)this.findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * A swatch of -1 leaves the controls background unchanged, but the text and icon colors are
	 * still reapplied from defaultColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int defaultColor)
	{
		if (swatch != -1)
		{
			this.toolbarColor = swatch;
			LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
			
			if (layout != null)
			{
				layout.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyToolbarColor(defaultColor);
	}

	// Set button and text colors. A color of -1 means the color is taken
	// from the toolbar_theme attribute.
	private void applyToolbarColor(int color)
	{
		// With -1 and a toolbar_theme set, the color is that theme's text color. With -1 and no
		// theme, themeColor keeps its previous value, which on the first call is the initial unset
		// marker.
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				this.themeColor = color;
			}
		}
		else
		{
			this.themeColor = color;
		}
		
		// The accent color starts as themeColor and is replaced by ThemeUtils.getAccentColor only
		// when a toolbar theme resolves.
		this.accentColor = this.themeColor;

		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.themeColor);
		}

		// Update button colors.
		ImageView btn = (ImageView)this.findViewById(R.id.play);
		if (btn != null)
		{
			// SRC_IN keeps the icon's shape and replaces its visible pixels with themeColor; the
			// pause and stop icons get the same tint.
			btn.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		btn = (ImageView)this.findViewById(R.id.pause);
		if (btn != null)
		{
			btn.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView)this.findViewById(R.id.track_title);
		if (text != null)
		{
			text.setTextColor(this.themeColor);
		}
		text = (TextView)this.findViewById(R.id.time_current);
		if (text != null)
		{
			text.setTextColor(this.themeColor);
		}

		btn = (ImageView)this.findViewById(R.id.stop);
		if (btn != null)
		{
			btn.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	// Inflate the menu; this adds items to the action bar if it is present.
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The share item is pinned to the action bar only when shareMenuEnabled is set, and the
		// refresh item only when needRefreshAction is set; otherwise each is removed from the
		// inflated menu.
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (this.shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);		
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// A refresh animation requested before the menu existed starts here, now that the refresh
		// item is available.
		if (this.needRefreshAction)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady)
			{
				this.startRefreshAnimation();
			}
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
							
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		//Handle item selection.
		switch (item.getItemId())
		{
			// This menu item always answers with a no_current_track toast.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.refresh:
			{
				// The list position is saved before expanding so that refreshTrackList can scroll
				// back to it when the expanded playlist arrives.
				this.saveListPosition();
				this.expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			// Without a playlist, the repeat items stay unhandled and fall through to the
			// superclass.
			case R.id.repeat_mode_all:
			{
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.share:
			{
				// Share the currently playing item, if any.
				String text = "";
				// Share text comes first from the service. For example, an active service showing
				// "Song" on a remote item gives the listening_to text for "Song", a space, then
				// the item's uri.
				if (this.audioService != null && this.audioService.isActive())
				{
					String title = this.audioService.getNowPlayingText();
					// A title equal to the no_track string counts as no title.
					if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track)))
					{
						text = this.getString(R.string.listening_to, title);
					}

					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (text.length() > 0)
						{
							// Add a space before the URL.
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
				{
					// With the service inactive, the playlist's current item is described by
					// getAudioItemText.
					text = this.getAudioItemText(this.playlist.getCurrentItem());
				}

				// Falls back to the station name when nothing else produced text.
				if (text.length() == 0)
				{
					// If there's no current title, use the station title.
					text = this.getString(R.string.listening_to,
						StationNames.getName(this, this.defaultStationId));
				}
							
				// Share the text.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				
				this.startActivity(intent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on:
			{
				this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			// The stop item counts as handled even when no service is bound.
			case R.id.stop:
			{
				if (this.audioService != null)
				{
					Intent intent = new Intent(this.audioService.getStopAction(), null, this,
						this.audioService.getClass());					
					this.startService(intent);
				}
				handled = true;
				break;
			}

			default:
				break;
		}

		// Items not handled above go to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		this.saveListPosition();
		// Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again when a
		// configuration change keeps state.
		this.retainingConfig = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are checked. A last status of EXPANDED starts a new expansion,
		// SAVED reloads the file with a 24-hour maximum age, and any other status does nothing.
		if (this.playlistExpandable)
		{
			AdManager.refresh();
		
			// Check the result of the last playlist manager operation
			// and restart it if needed.
			PlaylistStatus status = Radio165832_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				this.expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				this.loadPlaylist(86400000L);
			}
		}
	}

	// Intentionally does nothing.
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Reachability of the parent screen is decided by the shared helper with the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public final void onTrackClick(int position)
	{
		// Negative positions, which can arrive for rows no longer bound, are ignored.
		if (position < 0) return;
		
		// Play the selected track.
		this.playTrack(position);

		getEventName();
		this.getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// Without a playlist or with an out-of-range position the menu gets no items.
		if (this.playlist == null || !this.playlist.isValidIndex(position))
			return;
		
		AudioItem item = this.playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			// The item id carries the track position and the group id carries the action, so
			// onContextItemSelected can recover both from the selected MenuItem: 6 for info, 1
			// ringtone, 2 notification, 3 alarm and 4 share.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Add the enabled context menu items.
		if (this.ringtoneEnabled && this.hasPhoneService())
		{
			// A ringtone entry appears only on devices whose telephony reports a phone type.
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (this.notificationEnabled)
		{
			menu.add(2, position, 0,
				R.string.audio_context_menu_notification_sound);
		}
		if (this.alarmEnabled)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (this.shareEnabled)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * The group id picks the action and the item id is the playlist position set when the menu was
	 * built. An item id of -1, or any unknown group, goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		if (item.getItemId() != -1)
		{
			int id = item.getGroupId();
			int position = item.getItemId();
		
			Intent intent = null;
			switch (id)
			{
				case 6:
				{
					if (this.playlist != null)
					{
						// Track info is requested.
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null)
						{
							// Get and show info for the selected track.
							this.pendingTrackItem = audioItem;
							// Showing dialog 3 runs onPrepareDialog, which starts the loader for
							// pendingTrackItem.
							this.showDialog(3);
						}
					}
					return true;
				}

				// Setting a sound takes two permissions in turn. The write settings grant, which
				// may go through the settings screen and onActivityResult, comes first, then the
				// storage permission check in requestStorageAndSetSound, and only then
				// setDeviceSound.
				case 1:
				{
					if (this.ringtoneEnabled)
					{
						// Setting a sound requires the write settings permission.
						if (this.canWriteSettings())
						{
							this.requestStorageAndSetSound(1, position);
						}
						else
						{
							this.requestWriteSettingsPermission(1, position);
						}
					}
					return true;
				}

				case 2:
				{
					if (this.notificationEnabled)
					{
						if (this.canWriteSettings())
						{
							this.requestStorageAndSetSound(2, position);
						}
						else
						{
							this.requestWriteSettingsPermission(2, position);
						}
					}
					return true;
				}

				case 3:
				{
					if (this.alarmEnabled)
					{
						if (this.canWriteSettings())
						{
							this.requestStorageAndSetSound(3, position);
						}
						else
						{
							this.requestWriteSettingsPermission(3, position);
						}
					}
					return true;
				}

				case 4:
				{
					// Shares the selected row's text, or the station name if that text is empty;
					// errors are shown as toasts.
					if (this.shareEnabled)
					{
						// Share the selected item and description.
						if (this.playlist != null)
						{
							AudioItem audioItem = this.playlist.getItem(position);
							if (audioItem != null)
							{
								String text = this.getAudioItemText(audioItem);
								if (text.length() == 0)
								{
									// If there's no current title, use the station title.
									text = this.getString(R.string.listening_to,
										StationNames.getName(this, this.defaultStationId));
								}

								// Share the text.
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (intent != null)
						{
							this.startActivity(intent);
						}
					}
					return true;
				}

				// Downloads the track, then plays it. The play intent is wrapped in a
				// PendingIntent and handed to the cache service, carrying the track index,
				// playlist id, manager action prefix, title and a nested PendingIntent for the
				// manager's load intent.
				case 11:
				{
					// Download the selected track and play it when done.
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// Fresh request codes keep each PendingIntent separate. With flags 0
							// and a reused code, an earlier PendingIntent for an equal intent
							// would be returned, and the new extras would be lost.
							int requestCode = IdGenerator.nextId();
							Playlist currentPlaylist = this.playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY",
								null, this, AudioService.class);
							playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null)
							{
								playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID",
									currentPlaylist.id);
							}
							playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX",
								Radio165832_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
							}
							Intent loadIntent = Radio165832_PlaylistManager.createLoadIntent(this,
								"Radio165832_playlist.json");
							playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
							PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingPlay != null)
							{
								// A bound cache service is called directly. Otherwise a DOWNLOAD
								// intent with AUTOPLAY set to true and the PendingIntent is
								// started.
								if (this.audioCacheService != null)
								{
									this.audioCacheService.download(audioItem.uri, false, true, pendingPlay);
								}
								else
								{
									Intent downloadIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", pendingPlay);
									this.startService(downloadIntent);
								}
								getEventName();
								this.getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							}
						}
					}
					return true;
				}

				// Plain download; items that are not downloadable and live streams are ignored.
				case 12:
				{
					// Download the selected track.
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (this.audioCacheService == null)
							{
								intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
								this.startService(intent);
							}
							else
							{
								this.audioCacheService.downloadFile(audioItem.uri);
							}
						}
					}
					return true;
				}

				// Cancelling needs the bound cache service; without it nothing happens.
				case 13:
				{
					// Stop downloading the selected track.
					if (this.playlist != null && this.audioCacheService != null)
					{
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null)
						{
							this.audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					return true;
				}

				case 14:
				case 15:
				{
					this.playTrack(position);
					getEventName();
					this.getActivityTitleForAnalytics();
					return true;
				}

				// Pause and stop apply only when the service holds this playlist and the row is
				// its current track, so acting on another row cannot stop what is playing.
				case 16:
				{
					// Pause the selected track.
					if (this.audioService != null && this.playlist != null &&
						this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
					{
						this.audioService.playerType = 3;
						this.audioService.setAutoPlay(false);
						intent = new Intent(this.audioService.getPauseAction(), null,
							this, this.audioService.getClass());
						this.startService(intent);
					}
					return true;
				}

				case 17:
				{
					// Stop the selected track.
					if (this.audioService != null && this.playlist != null &&
						this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
					{
						this.audioService.playerType = 3;
						this.audioService.setAutoPlay(false);
						intent = new Intent(this.audioService.getStopAction(), null,
							this, this.audioService.getClass());
						this.startService(intent);
					}
					return true;
				}

				// Resetting stops playback when the row is the current track, sets the cached size
				// for its uri to 0, and redraws the rows if anything changed.
				case 18:
				{
					// Reset the selected track.
					if (this.audioService != null && this.playlist != null)
					{
						boolean changed = false;
						if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
						{
							this.audioService.playerType = 3;
							this.audioService.setAutoPlay(false);
							this.audioService.stopPlayback();
							if (this.audioCacheService != null)
							{
								this.audioCacheService.setItemSize(this.playlist.getUri(position), 0);
							}
							changed = true;
						}
						else if (this.audioCacheService != null)
						{
							this.audioCacheService.setItemSize(this.playlist.getUri(position), 0);
							changed = true;
						}

						if (changed)
						{
							RecyclerView.Adapter adapter = this.trackList.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;
				}

				// Deletes the cached file directly when the cache service is bound, otherwise
				// through a DELETE intent.
				case 19:
				{
					// Delete the cached audio file.
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null)
						{
							if (this.audioCacheService == null)
							{
								intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE",
									null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
								this.startService(intent);
							}
							else
							{
								this.audioCacheService.deleteCachedFile(audioItem.uri);
							}
						}
					}
					return true;
				}

				default:
					return super.onContextItemSelected(item);
			}
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Builds the share text. For example, title "T", album "A", no artist and year "Y" give "T (A,
	 * Y)", followed by a space and the uri for remote items. An item without a title uses its uri
	 * alone, and the result is always wrapped in the listening_to string.
	 */
	private String getAudioItemText(AudioItem item)
	{
		String trackDesc = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album, artist = item.artist, year = item.year;
				
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				// The parentheses are added only when at least one of album, artist or year is
				// non-empty, and each part after the first is preceded by ", ".
				if (hasAlbum || hasArtist || hasYear)
				{
					String text = title + " (";
					if (hasAlbum)
					{
						text += album;
						if (hasArtist)
						{
							text += (", " + artist);
						}
						if (hasYear)
						{
							text += (", " + year);
						}
					}
					else if (hasArtist)
					{
						text += artist;
						if (hasYear)
						{
							text += (", " + year);
						}
					}
					else if (hasYear)
					{
						text += year;
					}

					title = text + ")";
				}

				// Add URI.
				if (item.isRemote())
				{
					trackDesc = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else
				{
					trackDesc = title;
				}
			}
			else
			{
				// With no title and no uri, the description stays empty.
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					trackDesc = item.uri;
				}
			}
		}

		return this.getString(R.string.listening_to, trackDesc);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The pending item is written only when a fetch is in progress, so its absence on restore
		// means no fetch was running.
		if (this.pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is captured only while the info dialog is showing and its view exists.
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		// Save any available track info.
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds the audio service, registers the three local receivers and refreshes the now-playing
	 * views. onStop releases each of them, and the null checks stop a repeated start from
	 * registering twice.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Reads the player type preference into playerType each time the activity starts.
		this.playerType = PodcastPreferences.getPlayerType(this);

		// Bind to AudioService.
		if (!this.serviceBound && !this.serviceBinding)
		{
			this.serviceBinding = true;
			Intent intent = new Intent(
				"com.zalrabex.music90s.radio.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);

			// BIND_AUTO_CREATE creates the service if it is not running; playerConnection then
			// sets audioService and pushes the playlist.
			this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioReceiver == null)
		{
			// Create and register audio service receiver.
			IntentFilter filter = new IntentFilter(
				"com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
			filter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// The receivers go through LocalBroadcastManager, so they get only broadcasts sent
			// inside this app process.
			this.audioReceiver = this.new AudioServiceReceiver();
			if (this.audioReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
			}
		}

		if (this.setRingtoneReceiver == null)
		{
			// Create and register set ringtone service receiver.
			IntentFilter filter = new IntentFilter(
				"com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = this.new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(
					this.setRingtoneReceiver, filter);
			}
		}

		if (this.playlistReceiver == null)
		{
			// Create and register playlist manager receiver.
			IntentFilter filter = new IntentFilter(
				"com.zalrabex.music90s.radio.Radio165832.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zalrabex.music90s.radio.Radio165832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zalrabex.music90s.radio.Radio165832.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zalrabex.music90s.radio.Radio165832.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zalrabex.music90s.radio.Radio165832.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = this.new PlaylistManagerReceiver();
			if (this.playlistReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}
		
		// Until the service connects this does nothing, because isPlayingOurPlaylist needs
		// audioService; the connection callback calls it again.
		this.updateNowPlayingUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding, so
		// two writes of the same file do not overlap.
		if (this.playlistExpandable && !Radio165832_PlaylistManager.isSavingOrExpanding(this))
		{
			this.savePlaylist();
		}

		// Clean up background task.
		if (this.cacheSyncTask != null)
		{
			// Cancelling asks the sync task to stop; its loops check isCancelled, and
			// onPostExecute skips the list refresh.
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Disconnect from AudioService.
		if (this.serviceBound)
		{
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		// Unregister broadcast receivers.
		if (this.audioReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if (this.setRingtoneReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Dropping the cached title view makes the next updateNowPlayingUi set the title again,
		// since it does so only while this is null.
		this.trackTitleView = null;
		this.progressBar = null;
		
		this.stopRefreshAnimation();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that state is being retained for a configuration change; onPause clears the flag.
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Radio165832_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}
	
	/**
	 * Returns "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] grantResults)
	{
		// The request code is the sound type code passed to requestPermissions, so 1, 2 and 3 map
		// to ringtone, notification and alarm for the track saved in pendingTrackIndex. A denial
		// does nothing, and pending state is cleared in every case.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setDeviceSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2:
			{
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setDeviceSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3:
			{
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setDeviceSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
				break;
			}
		}

		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Static entry points that take the activity as a parameter and forward to, or reset, the
	 * private track info state.
	 */
	static void showLiveTrackInfo(Radio165832 radio, AudioItem item, TrackInfo2 info)
	{
		radio.showTrackInfo(item, info);
	}

	static void clearTrackInfoTask(Radio165832 radio)
	{
		radio.trackInfoTask = null;
	}

	static void clearPendingTrackInfoItem(Radio165832 radio)
	{
		radio.pendingTrackItem = null;
	}

	static void resetTrackInfoScroll(Radio165832 radio)
	{
		radio.trackInfoScrollY = 0;
	}

	private void showTrackInfo(AudioItem item, final TrackInfo2 trackInfo)
	{
		// Fetch state is cleared at once; the dialog work is posted to the handler so it runs on
		// the handler's thread.
		this.trackInfoTask = null;
		this.pendingTrackItem = null;

		if (this.handler != null)
		{
			final AudioItem trackItem = item;

			final Runnable showTrackInfo = new Runnable()
			{
				@Override
				public final void run()
				{
					// Dismisses and discards the progress dialog before the info dialog appears.
					Radio165832.this.removeDialog(3);

					String shoutcastInfo;
					// Compared by identity with the shared empty instance, so only a real result
					// adds the song line and shoutcast block.
					if (trackInfo != null && trackInfo != TrackInfo2.empty())
					{
						String separator = System.getProperty("line.separator");

						// For example, item title "Station" and song "Song" give "Station", two
						// line separators, then "Song"; an empty song title leaves just "Station".
						Radio165832.this.trackInfoTitle = trackInfo.getSongTitle().length() > 0 ?
							trackItem.title + separator + separator + trackInfo.getSongTitle() : trackItem.title;

						// Joins online or offline status, current and unique listeners, peak
						// listeners, maximum listeners and bitrate, one per line.
						shoutcastInfo = new StringBuilder()
							.append(Radio165832.this.getString(
								trackInfo.status != 0 ? R.string.metadata_status_online :
								R.string.metadata_status_offline)).append(separator)
							.append(Radio165832.this.getString(R.string.metadata_current_listeners,
								Integer.valueOf(trackInfo.currentListeners),
								Integer.valueOf(trackInfo.uniqueListeners))).append(separator)
							.append(Radio165832.this.getString(R.string.metadata_peak_listeners,
								Integer.valueOf(trackInfo.peakListeners))).append(separator)
							.append(Radio165832.this.getString(R.string.metadata_max_listeners,
								Integer.valueOf(trackInfo.maxListeners))).append(separator)
							.append(Radio165832.this.getString(R.string.metadata_bitrate,
								Integer.valueOf(trackInfo.bitrate))).toString();
					}
					else
					{
						Radio165832.this.trackInfoTitle = trackItem.title;
						shoutcastInfo = "";
					}
					Radio165832.this.trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are always set empty here, so those sections are
					// hidden in the dialog.
					Radio165832.this.trackInfoArtist = "";
					Radio165832.this.trackInfoAlbum = "";
					Radio165832.this.trackInfoYear = "";
					Radio165832.this.trackInfoDescription = trackItem.description;
					Radio165832.this.trackInfoScrollY = 0;
						
					Radio165832.this.showingTrackInfo = true;
					// Setting the flag before showDialog matters, because onPrepareDialog fills
					// the view only while the flag is true.
					Radio165832.this.showDialog(2);

					Radio165832.this.isNewHtml(trackItem.uri);
				}
			};

			this.handler.post(showTrackInfo);
		}
	}

	// True if the address differs from the last bad address.
	private boolean isNewHtml(String uri)
	{
		// A null uri counts as not new, so metadata is never queried for it.
		return uri != null && !uri.equals(this.lastBadHtml);
	}

	// True if the cached file exists.
	private boolean isCachedFilePresent(String fileName)
	{
		// True only when the cache service is bound, the name is non-empty, and the file at the
		// service's path for that name exists.
		return this.audioCacheService != null && fileName != null && fileName.length() > 0 &&
			new File(this.audioCacheService.getFilePath(fileName)).exists();
	}

	/////////////////////////////////////////////////////////////
	////////////////////////// Service //////////////////////////
	/////////////////////////////////////////////////////////////

	// Defines callbacks for service binding, passed to bindService().
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// Once connected, this resumes blinking if paused, reconciles playlists with the service,
		// and then runs any requested autoplay.
		@Override
		public final void onServiceConnected(ComponentName className,
			IBinder service)
		{
			Radio165832.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			Radio165832.this.serviceBound = true;
			
			Radio165832.this.updateNowPlayingUi();

			// Playback paused on this playlist resumes the blinking time display.
			if (Radio165832.this.audioService != null &&
				Radio165832.this.isPlayingOurPlaylist() &&
				Radio165832.this.audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (Radio165832.this.blinkTask != null)
				{
					Radio165832.this.blinkTask.start();
				}
			}
			
			// Set playlist.
			if (Radio165832.this.playlist != null &&
				Radio165832.this.audioService != null)
			{
				Playlist servicePlaylist = Radio165832.this.audioService.getPlaylist();
				// If the service holds a non-empty playlist that isSameAs this one, the activity
				// and adapter adopt the service's instance so both share its current index and
				// state. An empty or missing service playlist is replaced by this one, and a
				// different non-empty playlist is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (Radio165832.this.playlist.isSameAs(servicePlaylist))
					{
						Radio165832.this.playlist =	servicePlaylist;

						Radio165832.this.audioService.playerType = 3;
						Radio165832.this.audioService.setAutoPlay(false);
						PlaylistAdapter adapter =
							(PlaylistAdapter)Radio165832.this.trackList.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					Radio165832.this.audioService.setPlaylist(Radio165832.this.playlist);
					Radio165832.this.audioService.playerType = 3;
					Radio165832.this.audioService.setAutoPlay(false);
				}

				// An autoplay request takes precedence over playing the first track, and both
				// requests are cleared after one play.
				if (Radio165832.this.autoPlayTrack >= 0)
				{
					Radio165832.this.playTrack(Radio165832.this.autoPlayTrack);

					Radio165832.this.autoPlayTrack = -1;
					Radio165832.this.playFirstPending = false;
					return;
				}
				if (Radio165832.this.playFirstPending)
				{
					Radio165832.this.playTrack(0);
					Radio165832.this.playFirstPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference.
			Radio165832.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service)
		{
			// Once connected, the cache service gets its current file name and preloads this
			// screen's cache file.
			Radio165832.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			Radio165832.this.audioCacheBound = true;
									
			Radio165832.this.audioCacheService.setCurrentFile("audio_cache.dat");
			Radio165832.this.audioCacheService.preload("Radio165832_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			Radio165832.this.audioCacheBound = false;
			Radio165832.this.cacheBinder = null;
		}
	};

	/////////////////////////////////////////////////////////////
	/// Handle events from audio service & audio cache service //
	/////////////////////////////////////////////////////////////

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Each broadcast updates the views only when the service is playing this playlist, so
		 * broadcasts about another screen's playlist are ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Abort if we are not playing our playlist.
			if (Radio165832.this.isPlayingOurPlaylist() == false)
				return;
 				
			if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
				intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
					
				// Enum.valueOf throws if the STATE extra is missing or is not a PlaybackState
				// name.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					// Preparing shows the now-playing text and the pause button, stops blinking,
					// and resets the bar and time to zero.
					case Preparing:
					{
						if (Radio165832.this.audioService != null)
						{
							Radio165832.this.setTrackTitle(
								Radio165832.this.audioService.getNowPlayingText());
						}
						Radio165832.this.updatePlayPauseButtons(true);
							
						if (Radio165832.this.blinkTask != null &&
							Radio165832.this.currentTimeView != null)
						{
							Radio165832.this.blinkTask.stop();
							Radio165832.this.currentTimeView.setVisibility(View.VISIBLE);
						}
						if (Radio165832.this.progressBar != null)
						{	
							Radio165832.this.progressBar.setProgress(0);
						}
						Radio165832.this.setCurrentTimeText("0:00");
						break;
					}

					case Stopped:
					{
						// The seek bar is looked up again here because onStop clears the cached
						// reference.
						if (Radio165832.this.progressBar == null)
						{
							Radio165832.this.progressBar = (SeekBar)Radio165832.this.findViewById(R.id.seekbar);
						}
						if (Radio165832.this.progressBar != null)
						{
							Radio165832.this.progressBar.setProgress(0);
						}
						Radio165832.this.setCurrentTimeText("0:00");
						
						Radio165832.this.updatePlayPauseButtons(false);											
						if (Radio165832.this.blinkTask != null &&
							Radio165832.this.currentTimeView != null)
						{
							Radio165832.this.blinkTask.stop();
							Radio165832.this.currentTimeView.setVisibility(View.VISIBLE);
						}
						
						// Clear the status text unless "no track" is being shown.
						if (Radio165832.this.statusText != null &&
							Radio165832.this.statusText.equals(Radio165832.this.getString(R.string.no_track)) == false)
						{
							// The title is blanked only when it is not already the no_track text,
							// so that message stays visible.
							Radio165832.this.setTrackTitle("");
						}
						break;
					}

					case Playing:
					{
						// Change player state and restart progress timer if needed.
						Radio165832.this.updateNowPlayingUi();
						Radio165832.this.updatePlayPauseButtons(true);
						if (Radio165832.this.blinkTask != null &&
							Radio165832.this.currentTimeView != null)
						{
							Radio165832.this.blinkTask.stop();
							Radio165832.this.currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}

					// Paused shows the play button and starts the blinking time display.
					case Paused:
					{
						Radio165832.this.updatePlayPauseButtons(false);
						if (Radio165832.this.blinkTask != null)
						{
							Radio165832.this.blinkTask.start();
						}
						break;
					}

					default:
						break;
				}
		
				// Update the playlist display.
				RecyclerView.Adapter adapter = Radio165832.this.trackList.getAdapter();
				// Every state change redraws the rows so each row's state indicator follows the
				// service.
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			
			if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action))
			{
				if (Radio165832.this.progressBar != null)
				{
					// The time text updates even when the seek bar is missing.
					int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
							
					Radio165832.this.progressBar.setProgress(position);
					Radio165832.this.setCurrentTimeText(TimeFormatter.format(position));						
				}
				else
				{
					int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
							
					Radio165832.this.setCurrentTimeText(TimeFormatter.format(position));						
				}
				return;
			}
			
			if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the service is stopped, real text is replaced
				// by an empty title unless the title already shows no_track.
				if (text == null || text.length() == 0)
				{
					text = Radio165832.this.getString(R.string.no_track);
				}
				else if (Radio165832.this.audioService != null &&
					Radio165832.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
					Radio165832.this.statusText != null &&
					Radio165832.this.statusText.equals(Radio165832.this.getString(R.string.no_track)) == false)
				{
					// Don't show the text while the service is stopped.
					text = "";
				}
				Radio165832.this.setTrackTitle(text);

				return;
			}

			if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action))
			{
				return;
			}

			// The error text replaces the track title; a broadcast without a message changes
			// nothing.
			if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action))
			{
				// Display the error message, if any.
				String errorMessage = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					Radio165832.this.setTrackTitle(errorMessage);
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
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
				
			if (!"com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to playlist manager results. LOADED and EXPANDED swap in the manager's playlist,
	 * NOT_LOADED starts an expansion, and an expansion error stops the refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.zalrabex.music90s.radio.Radio165832.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced. It is true when the service has no
				// playlist or still holds the old one, so only then is the new list pushed to the
				// service.
				boolean restartService =
					Radio165832.this.audioService != null &&
					(Radio165832.this.audioService.getPlaylist() == null ||
					Radio165832.this.audioService.getPlaylist().isSameAs(Radio165832.this.playlist));
			
				// Loaded playlists keep the current repeat mode and get the current shuffle mode.
				Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(Radio165832.this.playlist);
				// Modes are read from the old playlist before the swap, so a loaded playlist keeps
				// the user's repeat and shuffle choices.
				Playlist.ShuffleMode shuffleMode = Radio165832.this.getPlaylistMode();
				Playlist playlist = Radio165832_PlaylistManager.getCurrentPlaylist();

				if (playlist != null)
				{
					// Apply repeat and shuffle modes.
					Radio165832.this.playlist = playlist;
					Radio165832.this.playlist.repeatMode = repeatMode;
					Radio165832.this.playlist.shuffleMode = shuffleMode;

					// Sync runs before the adapter refresh so the current index is already set
					// when rows are drawn; the loaded playlist is then saved through the manager.
					Radio165832.this.syncWithService(Radio165832.this.playlist);

					Radio165832.this.refreshTrackList();

					Radio165832.this.savePlaylist();

					if (restartService)
					{
						Radio165832.this.audioService.setPlaylist(Radio165832.this.playlist);
						Radio165832.this.audioService.playerType = 3;	
					}

					// Update now playing title and current track view.
					Radio165832.this.updateNowPlayingUi();

					if (Radio165832.this.audioService != null &&
						Radio165832.this.isPlayingOurPlaylist() &&
						Radio165832.this.audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (Radio165832.this.blinkTask != null)
						{
							Radio165832.this.blinkTask.start();
						}
					}
				}
				return;
			}

			// When nothing could be loaded, the playlist is built by expansion instead.
			if ("com.zalrabex.music90s.radio.Radio165832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Expand the playlist.
				Radio165832.this.expandPlaylist();
				return;
			}

			if ("com.zalrabex.music90s.radio.Radio165832.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same swap as LOADED but without a save, because expandPlaylist already asks the
				// manager to save after expanding.
				boolean restartService =
					Radio165832.this.audioService != null &&
					(Radio165832.this.audioService.getPlaylist() == null ||
					Radio165832.this.audioService.getPlaylist().isSameAs(Radio165832.this.playlist));

				Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(Radio165832.this.playlist);
				Playlist.ShuffleMode shuffleMode = Radio165832.this.getPlaylistMode();
				Playlist playlist = Radio165832_PlaylistManager.getCurrentPlaylist();

				if (playlist != null)
				{
					Radio165832.this.playlist = playlist;
					// Apply repeat and shuffle modes.
					Radio165832.this.playlist.repeatMode = repeatMode;
					Radio165832.this.playlist.shuffleMode = shuffleMode;

					Radio165832.this.syncWithService(Radio165832.this.playlist);

					Radio165832.this.refreshTrackList();

					if (restartService)
					{
						Radio165832.this.audioService.setPlaylist(Radio165832.this.playlist);
						Radio165832.this.audioService.playerType = 3;
					}
				}
				// The indicator stops even when the manager returned no playlist.
				Radio165832.this.stopRefreshAnimation();	
				return;
			}
			
			if ("com.zalrabex.music90s.radio.Radio165832.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				return;
			}

			if ("com.zalrabex.music90s.radio.Radio165832.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Stop the refresh indicator if expanding failed.
				String statusName = intent.getStringExtra(
					"com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// Only ERROR_EXPANDING stops the indicator; other error statuses are ignored
					// here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							Radio165832.this.stopRefreshAnimation();
							break;
						}

						default:
							break;
					}
				}
			}
		}
	}

	// Keep the service's current track in the new playlist and pass
	// the playlist to the audio service.
	private void syncWithService(Playlist playlist)
	{
		// When the service's playlist does not match this.playlist but isSameAs the new one, the
		// current position is carried over. The service's index is kept if the item there is still
		// its current item; otherwise the new list is searched for that item, then for its uri,
		// and a valid result becomes the new current index.
		if (this.audioService != null && playlist != null)
		{
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.matches(this.playlist))
				{
					// A service playlist that is not the same list returns here, so the service
					// keeps its own playlist.
					if (!servicePlaylist.isSameAs(playlist))
					{
						return;
					}

					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
							this.audioService.getCurrentItem()))
					{
						// See if we still have the service's current track.
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = playlist.indexOf(currentItem);
							if (currentIndex == -1)
							{
								currentIndex = playlist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}

					if (playlist.isValidIndex(currentIndex))
					{
						playlist.setCurrentIndex(currentIndex);
					}
				}

				// The new playlist takes the service's playback state so rows show the right
				// indicator.
				playlist.playerState = this.audioService.getState();
			}

			this.audioService.setPlaylist(playlist);
			this.audioService.playerType = 3;
		}
	}

	/////////////////////////////////////////////////////////////
	////////////////////////// Playlist /////////////////////////
	/////////////////////////////////////////////////////////////

	private void loadPlaylist(long maxAge)
	{
		// Asks the manager to load the saved JSON file if it is no older than maxAge milliseconds;
		// the receiver handles the LOADED and NOT_LOADED replies.
		Intent serviceIntent = new Intent("com.zalrabex.music90s.radio.Radio165832.PlaylistManager.action.LOAD", null, this,
			Radio165832_PlaylistManager.class);
		serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio165832_playlist.json");
		serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		this.startService(serviceIntent);
	}

	private void savePlaylist()
	{
		// The current playlist is handed to the manager before the service starts, so the SAVE
		// action has this list available.
		Intent serviceIntent = new Intent("com.zalrabex.music90s.radio.Radio165832.PlaylistManager.action.SAVE", null, this,
			Radio165832_PlaylistManager.class);
		serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio165832_playlist.json");

		Radio165832_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(serviceIntent);
	}
	
	private void expandPlaylist()
	{
		// Uses the application context so the service intent is not tied to this activity
		// instance.
		Intent serviceIntent = new Intent("com.zalrabex.music90s.radio.Radio165832.PlaylistManager.action.EXPAND", null,
			this.getApplicationContext(), Radio165832_PlaylistManager.class);

		// Initialize playlist fields before sending it over.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// The template carries path, source, modes and owner with no tracks; the service gets the
		// track resource array ids to fill it and is told to save the result.
		expander.path = "Radio165832/radio_playlist_406541_432666_165832";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = this.getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();

		Radio165832_PlaylistManager.setCurrentPlaylist(expander.build());

		serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio165832_track_files);
		serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio165832_track_titles);
		serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio165832_track_descriptions);
		serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio165832_track_types);
		serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio165832_playlist.json");

		// Save the expanded playlist.
		serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		this.startService(serviceIntent);
		// The indicator runs until EXPANDED or ERROR_EXPANDING arrives.
		this.startRefreshAnimation();
	}

	// Get the playlist shuffle mode.
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		
		if (shuffleMode == null)
		{
			// Precedence is the playlist's mode, then the service's mode, then SEQUENTIAL when
			// neither exists.
			if (this.playlist != null)
			{
				shuffleMode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null)
			{
				shuffleMode = this.audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}

	private void restoreListPosition()
	{
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
		    // Scrolls to the saved "listIndex", or to row 0 when none is saved.
		    int index = prefs.getInt("listIndex", 0);
		    if (this.layoutManager != null)
		    {
		    	this.layoutManager.scrollToPosition(index);
		    }
		}
	}
	
	/**
	 * Save list position to private preferences.
	 */
	private void saveListPosition()
	{
		if (this.layoutManager != null)
		{
			// Uses the first fully visible row and falls back to 0 when no row is fully visible.
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
			
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (this.playlist != null)
					{
						// With a playlist, its player state and current index are also stored.
						// commit writes synchronously, so the values are on disk before the
						// activity goes on.
						editor.putString("playerState", this.playlist.
							playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Updates the local and the service playlist, persists the mode name under "PLAYLIST_MODE" in
	 * the audio preferences, and toasts only a non-empty message.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// Update the shuffle mode on the playlist and the service's playlist.
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (this.audioService != null)
		{
			servicePlaylist = this.audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = this.getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		// Show toast message, if not empty.
		if (message != null && message.length() > 0)
		{
			this.showToast(message);
		}
	}

	/**
	 * Same pattern for repeat: service, local playlist, and "REPEAT_MODE" in the audio
	 * preferences.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// Update the repeat mode on the audio service and playlist.
		if (this.audioService != null)
		{
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null)
		{
			this.playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = this.getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		// Show toast message, if not empty.
		if (message != null && message.length() > 0)
		{
			this.showToast(message);
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// The toast is created once with empty text and then only has its text changed.
			if (this.toast == null)
			{
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null)
			{
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	private boolean isPlayingOurPlaylist()
	{
		// Compares through isSameAs, so a service holding an equivalent playlist instance also
		// counts as playing this playlist.
		return this.audioService != null &&
			this.playlist != null &&
			this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	private void refreshTrackList()
	{
		// Without a list view nothing is refreshed and no autoplay runs.
		if (this.trackList == null)
		{
			return;
		}

		// The adapter is created once; later refreshes only swap its playlist.
		if (this.trackList.getAdapter() == null)
		{
			this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
				R.layout.audio_list_row_radio165832));		
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.trackList.getAdapter();

			// Replace playlist adapter contents.
			if (playlistAdapter != null)
			{
				playlistAdapter.setPlaylist(this.playlist);
			}
		}

		this.restoreListPosition();
		if (this.playlist != null && this.audioService != null)
		{
			// Autoplay starts only when the service is stopped, or paused on another playlist. A
			// service that is playing keeps its track, and the request is cleared either way.
			if (this.autoPlayTrack >= 0)
			{
				boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() ||
					(this.audioService.isPaused() && !matches))
				{
					this.playTrack(this.autoPlayTrack);
				}

				this.autoPlayTrack = -1;
			}
			else
			{
				// Without a first-track request there is nothing more to do.
				if (!this.playFirstPending)
				{
					return;
				}

				boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() ||
					(this.audioService.isPaused() && !matches))
				{
					this.playTrack(0);
				}
			}

			this.playFirstPending = false;
		}
	}

	// Play the selected track.
	private void playTrack(int position)
	{
		// Sets the current index, looks up the row through the adapter, loads this playlist into
		// the service and starts the PLAY action for that position.
		if (this.playlist != null)
		{
			this.playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)this.trackList.getAdapter();
		// A position the adapter cannot resolve gives a null item, and nothing is played.
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		
		if (item != null && this.audioService != null)
		{
			// Load our playlist into the audio service.
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoPlay(false);			
	
			// Start playback of the track.
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
				this.audioService.getClass());

			intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);

			this.startService(intent);
			
			// Clear title view to force it to update it.
			this.trackTitleView = null;
			
			// Bind to the service if not bound yet.
			if (!this.serviceBound)
			{
				// If not yet bound, the same play intent is used to bind; the connection callback
				// then refreshes the views.
				this.serviceBinding = true;
				bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			this.updateNowPlayingUi();
		}
	}

	private void setTrackTitle(String title)
	{
		// Set the status text.
		this.statusText = title;
		// The title view is looked up lazily and cached, so calls before layout simply record
		// statusText.
		if (this.trackTitleView == null)
		{
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null)
		{
			this.trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String timeText)
	{
		if (this.currentTimeView == null)
		{
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null)
		{
			this.currentTimeView.setText(timeText);
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button shows only while playing this playlist, and the play button shows in
		// every other case.
		boolean playingServiceTrack = playing && this.isPlayingOurPlaylist();
			
		if (this.playButton == null)
		{
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			if (playingServiceTrack)
			{
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
			
		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playingServiceTrack)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void updateNowPlayingUi()
	{
		if (this.audioService != null && this.isPlayingOurPlaylist())
		{
			// The title is refreshed only when the cached view was cleared, as playTrack and
			// onStop do.
			if (this.audioService.isActive())
			{
				if (this.trackTitleView == null)
				{
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}

				int progress = this.audioService.getPosition();
			
				// A position of -1 shows "0:00".
				if (progress != -1)
				{
					this.setCurrentTimeText(TimeFormatter.format(progress));
				}
				else
				{
					this.setCurrentTimeText("0:00");
				}
			
				if (this.audioService.isPlaying() && this.currentTimeView != null)
				{
					// Removing any pending callback first keeps one progress loop running instead
					// of stacking duplicates.
					this.currentTimeView.removeCallbacks(progressUpdater);
					this.currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				this.setCurrentTimeText("0:00");
			}
			
			this.updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	// Update the playback progress every second while playing.
	private Runnable progressUpdater = new Runnable()
		{
			// Reschedules itself every 1000 ms while the service reports playing and stops
			// rescheduling otherwise. It posts on the seek bar when one exists and on the time
			// view when not.
			@Override
			public final void run()
			{
				if (Radio165832.this.audioService != null)
				{
					if (Radio165832.this.progressBar != null)
					{
						int position = Radio165832.this.audioService.getPosition();
						
						if (position != -1)
						{
							Radio165832.this.progressBar.setProgress(position);
							Radio165832.this.setCurrentTimeText(TimeFormatter.format(position));
						}
						else
						{
							// A position of -1 is passed to setProgress, which clamps it into the
							// bar's range, and the time shows "0:00".
							Radio165832.this.progressBar.setProgress(position);
							Radio165832.this.setCurrentTimeText("0:00");
						}

						if (Radio165832.this.audioService.isPlaying())
						{
							Radio165832.this.progressBar.postDelayed(this, 1000L);
						}
					}
					else
					{
						int position = Radio165832.this.audioService.getPosition();
						
						if (position != -1)
						{
							Radio165832.this.setCurrentTimeText(TimeFormatter.format(position));
						}
						else
						{
							Radio165832.this.setCurrentTimeText("0:00");
						}

						if (Radio165832.this.audioService.isPlaying())
						{
							Radio165832.this.currentTimeView.postDelayed(this, 1000L);
						}
					}
				}
			}
		};

	/////////////////////////////////////////////////////////////
	///// Audio preferences and miscellaneous configuration /////
	/////////////////////////////////////////////////////////////
	
	private SharedPreferences getAudioPreferences()
	{
		// Both setPlaylistMode and setRepeatMode write to this shared preferences file.
		return this.getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", Context.MODE_PRIVATE);
	}
			
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Before Android 6.0 (API 23) there is no write settings grant to check, so this always
	 * returns true.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the button value it receives.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	// Request the write settings permission, and try to set the device
	// sound with the given track index once the user responds.
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		// Save the track index and type so we can try to set the sound
		// later.
		this.pendingRequestCode = requestCode;
		// The saved code and index are read back by onActivityResult once the settings screen
		// returns.
		this.pendingTrackIndex = trackIndex;
		
		String message = this.getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int result)
				{
					switch (result)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							// Open the system screen for the write settings permission;
							// the result arrives in onActivityResult().
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI opens the write settings page for this app, and
							// request code 50 is the one onActivityResult checks.
							intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
							Radio165832.this.startActivityForResult(intent, 50);
							break;
						}

						case DialogInterface.BUTTON_NEGATIVE:
						default:
						{
							// Declining, like cancelling, drops the pending sound request.
							Radio165832.this.pendingRequestCode = -1;
							Radio165832.this.pendingTrackIndex = -1;
							break;
						}
					}
				}
			};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					Radio165832.this.pendingRequestCode = -1;
					Radio165832.this.pendingTrackIndex = -1;
				}
			};

		this.showPermissionDialog(message, clickListener, cancelListener);
	}
	
	/**
	 * Without storage permission it either shows a rationale dialog or requests the permission
	 * directly, and onRequestPermissionsResult finishes the job. With permission already granted
	 * it sets the sound at once and clears the pending state.
	 */
	private void requestStorageAndSetSound(int requestCode, int trackIndex)
	{
		// Save the track index and type so we can try to set the sound later.
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
			!= PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog's OK requests the permission with the saved pendingRequestCode,
			// so the result maps to the same sound type.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int result) {
						switch (result) {
							case DialogInterface.BUTTON_POSITIVE:
								// The response arrives in onRequestPermissionsResult().
								ActivityCompat.requestPermissions(
									Radio165832.this,
									new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
									Radio165832.this.pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Radio165832.this.pendingRequestCode = -1;
								Radio165832.this.pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Radio165832.this.pendingRequestCode = -1;
						Radio165832.this.pendingTrackIndex = -1;
					}
				};

				this.showPermissionDialog(this.getString(R.string.file_save_permission_request), clickListener,
					cancelListener);
				return;
			}

			// The sound type code doubles as the permission request code.
			ActivityCompat.requestPermissions(this,
				new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			return;
		}

		// Storage permission granted; set the sound now.
		switch (requestCode) {
			case 1:
				this.setDeviceSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				this.setDeviceSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				this.setDeviceSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}
	
	private void setDeviceSound(int trackIndex, int ringtoneType)
	{
		// Abort if external storage is missing.
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, this.getString(
				R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
			return;
		}
		
		// A live stream cannot be set as a sound, and a ringtone needs phone service; each failure
		// shows a toast naming the sound type.
		if (this.playlist != null)
		{
			AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					Toast.makeText(this, this.getString(
						R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)),
						Toast.LENGTH_LONG).show();
				}
				else if (this.hasPhoneService() == false &&
					ringtoneType == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else
				{
					// Run the set ringtone service.
					Intent serviceIntent = new Intent(this, SetRingtoneService.class);
				
					// The item, the playlist folder and the RingtoneManager type go to
					// SetRingtoneService, which does the copying and setting.
					serviceIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item);	
					serviceIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					serviceIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

					this.startService(serviceIntent);
				}
			}
			else
			{
				// No track. Error.
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// No playlist.
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int ringtoneType)
	{
		int ringtoneName;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneName = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneName = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				ringtoneName = R.string.alarm_sound;
				break;

			default:
				// Only the three RingtoneManager types have names; any other value throws.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return this.getString(ringtoneName);
	}
	
	private boolean hasPhoneService()
	{
		// Test device to see if we have phone service or WiFi only.
		TelephonyManager telManager = (TelephonyManager)this.
				getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE means no
		// phone.
		return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	// Start the progress indicator in the refresh item. If the item is not
	// yet loaded, it is started when the menu is created.
	private void startRefreshAnimation()
	{
		// Without a menu item the request stays recorded in startProgressWhenReady for
		// onCreateOptionsMenu.
		this.startProgressWhenReady = true;
		if (this.refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenReady = false;
		}
	}

	// Stop the progress indicator in the refresh item.
	private void stopRefreshAnimation()
	{
		if (this.refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		// Clearing the flag stops a later menu creation from restarting the indicator.
		this.startProgressWhenReady = false;
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}

	/////////////////////////////////////////////////////////////
	/////////////////////// Tasks and runnables /////////////////
	/////////////////////////////////////////////////////////////

	// Worker to sync the state of cached files with the playlist.
	final class SyncCacheTask extends AsyncTask
	{
		/**
		 * The activity must be assigned before execute, because doInBackground reads its playlist
		 * and services off the main thread. The task returns whether any cache entry changed, and
		 * onPostExecute redraws the rows when one did.
		 */
		Radio165832 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = this.activity.playlist;
			boolean changed = false;

			if (playlist != null &&
					this.activity.audioCacheService != null)
			{
				// Connectivity gates whether cached files count as present, and isDownloadAllowed
				// gates starting queued downloads.
				boolean connected = NetworkState.isConnected();
				boolean wifiConnected = NetworkState.isDownloadAllowed();
				
				if (this.activity.audioService != null)
				{
					boolean playingServiceTrack = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					// When the service is on another playlist, AudioItem.empty() is used as the
					// current item so no row is treated as current.
					AudioItem currentItem = playingServiceTrack ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
						
					int trackCount = this.activity.playlist.size();
					for (int i = 0; i < trackCount && !this.isCancelled(); i++)
					{
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							boolean itemIsCurrent = audioItem.isSameAs(currentItem);
							
							if (this.activity.audioCacheService.hasItem(uri))
							{
								CacheItem item = this.activity.audioCacheService.getCacheItem(uri);
								
								if (item.cached)
								{
									// A cached flag is removed unless the device is connected and
									// the file still exists.
									if (!(connected && this.activity.isCachedFilePresent(item.fileName)))
									{
										// The file is gone; remove the lock.
										this.activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A finished download is marked cached when its file exists,
									// and otherwise its state goes back to NONE.
									if (connected && this.activity.isCachedFilePresent(item.fileName))
									{
										this.activity.audioCacheService.setItemFlag(uri, true);
									}
									else
									{
										this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState cacheState = item.state;
								// Queued downloads start only when downloads are allowed, and only
								// for downloadable items that are not live streams.
								if (wifiConnected && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										// Start the queued download.
										this.activity.audioCacheService.downloadFile(audioItem.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) &&
									(!playingServiceTrack || !itemIsCurrent))
								{
									// Stop the track that should not be playing.
									this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									// Rows marked PLAYING or STREAMING that are not the service's
									// current track are set to STOPPED.
									changed = true;
								}
							}

							// The current track mirrors the service: STREAMING or PLAYING while
							// playing, PAUSED while paused, and no change otherwise.
							if (playingServiceTrack && itemIsCurrent)
							{
								CacheItem.CacheState status;
								if (this.activity.audioService.isPlaying())
								{
									if (this.activity.audioService.isStreaming())
									{
										status = CacheItem.CacheState.STREAMING;
									}
									else
									{
										status = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!this.activity.audioService.isPaused())
									{
										continue;
									}
									status = CacheItem.CacheState.PAUSED;
								}
								this.activity.audioCacheService.setItemStatus(uri, status);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the cached flags and downloaded states are
					// reconciled; playback states are left as they are.
					int trackCount = this.activity.playlist.size();
					for (int i = 0; i < trackCount && !this.isCancelled(); i++)
					{
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							if (this.activity.audioCacheService.hasItem(uri))
							{
								CacheItem item = this.activity.audioCacheService.getCacheItem(uri);

								if (item.cached)
								{
									if (connected && this.activity.isCachedFilePresent(item.fileName))
									{
										continue;
									}
									// The file is gone; remove the lock.
									this.activity.audioCacheService.setItemFlag(uri, false);
								}
								else
								{
									if (item.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (connected && this.activity.isCachedFilePresent(item.fileName))
									{
										this.activity.audioCacheService.setItemFlag(uri, true);
									}
									else
									{
										this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (this.activity.playlist != null)
			{
				AudioCacheService service = this.activity.audioCacheService;
			}
			
			return changed;
		}
		
		@Override
        protected final void onCancelled()
        {
        }

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// Runs on the main thread; rows are redrawn only when the task was not cancelled and
			// something changed.
			if (!this.isCancelled() && changed && this.activity.trackList != null)
			{
				RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}			
	}
}
