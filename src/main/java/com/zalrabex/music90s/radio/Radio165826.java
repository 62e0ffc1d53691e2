/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * track info, sharing, ringtone and cache actions on menus. onCreate builds the playlist from
 * resource arrays or, when they are expandable, asks Radio165826_PlaylistManager to load a saved
 * copy; the manager's broadcasts then replace the playlist and pass it to the service. onStart
 * binds the service and registers the local receivers that onStop removes, so service broadcasts
 * reach the screen only in between. Controls send intents to the service, and track info is
 * fetched behind dialog 3 and shown in dialog 2.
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
 * Serves as click listener for the player buttons and as the adapter's track-click and
 * context-menu listener, so the adapter reports row taps and menu creation back here as playlist
 * positions.
 */
public class Radio165826 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {


	/**
	 * -1 means not chosen yet; onCreate replaces it with StationNames.getDefaultIndex, and the
	 * station name it selects is the fallback text when sharing finds no track text.
	 */
	int stationId = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Read from the "AutoPlayTrack" extra only on a fresh launch; -1 means no request. It is
	 * consumed and reset to -1 once both the playlist and the audio service exist, either in
	 * onServiceConnected or in updatePlaylistAdapter, whichever sees both first.
	 */
	private int autoPlayTrackIndex = -1;
	private Playlist playlist;
	/**
	 * When true, track 0 is played at the same two points that consume autoPlayTrackIndex;
	 * onCreate resets it to false.
	 */
	private boolean autoPlayPending;

	/**
	 * True when the track resource arrays need expanding by the playlist manager; it decides
	 * whether onStop saves the playlist and onRestart reloads it, and it is kept in the saved
	 * state bundle.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * Set by showRefreshProgress when the refresh menu item did not exist yet, so
	 * onCreateOptionsMenu can start the progress once the item is created.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true whenever the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * Last text given to setStatusText, kept even when no title view was found, so it can be saved
	 * in the bundle and compared against the no_track string on stop.
	 */
	private String statusText;
	/**
	 * One Toast reused for every mode change, so quick repeated taps replace its text instead of
	 * queuing several toasts.
	 */
	private Toast toast = null;


	/**
	 * Binding is set as soon as bindService is called and bound when the connection arrives;
	 * onStart checks both so a second bind is not issued while the first is in flight, and onStop
	 * clears both after unbinding.
	 */
	private boolean audioServiceBinding = false;
	private boolean audioServiceBound = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * audioCacheService stays null until audioCacheConnection connects; every cache action checks
	 * it and otherwise starts AudioCacheService with an intent instead.
	 */
	private boolean audioCacheBound;
	private AudioCacheService audioCacheService;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog; null before that
	 * dialog is first created.
	 */
	private View trackInfoView;

	/**
	 * Scroll offset of the track info dialog: read from its scroll view in onSaveInstanceState,
	 * applied again in onPrepareDialog, and reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched: set before showDialog(3), picked up by onPrepareDialog to
	 * start the fetch, cleared when the fetch ends, fails or is cancelled, and saved as a
	 * parcelable so a recreated activity restarts the fetch.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URL that isNotLastBad compares against; a live stream with this URL skips the network fetch
	 * and shows empty info. Being volatile, a write from another thread is visible to the UI
	 * thread.
	 */
	volatile String lastBadHtml;
	/**
	 * The six trackInfo strings are what dialog 2 displays; onPrepareDialog hides a section whose
	 * string is null or empty, except the title, which falls back to a placeholder.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private Radio165826.CacheSyncTask metadataTask;
	
	/**
	 * The text colour tints the play, pause and stop icons and the title and time text; the swatch
	 * colour becomes the controls' background; the accent colour starts equal to the text colour
	 * unless the toolbar theme supplies one.
	 */
	private int toolbarTextColor = 0xdfffffff;
	private int toolbarSwatchColor;
	private int toolbarAccentColor = 0xdfffffff;

	// These are initialized in onCreate, and will not be null.

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
	 */
	private boolean retainingInstance;

	private static boolean enabled = true;
	/**
	 * Static, so one helper serves every instance of this activity for the parent reachability
	 * check.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	@Override protected String getActivityTypeForAnalytics() { return "Radio"; }
	@Override protected String getActivityTitleForAnalytics() { return getString(R.string.Radio165826_activity_title); }
	
	@Override protected boolean isToolbarEnabled() { return true; }
	@Override protected boolean getHandleCustomWindowColor() { return false; }

	@Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
	@Override protected boolean isDetailActivity() { return false; }
	@Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	/**
	 * Returns "radio_event": "Radio" lower-cased plus the suffix.
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * A swatch of -1 leaves the controls' background alone; the text colour is always passed on,
	 * where -1 means read it from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarSwatchColor);
		}
		updateToolbarTextColor(textColor);
	}
	
	@Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio165826_activity_title);

		// The controls are inflated from radio_controls into the music_controls stub; the play,
		// pause and stop buttons looked up below live in that layout.
		final ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			// An inflated id of View.NO_ID keeps the id set in radio_controls instead of
			// overwriting it.
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			final View inflatedControls = controlsStub.inflate();
			// If inflation gave no view, the stub is hidden so it takes no space.
			if (inflatedControls == null)
				controlsStub.setVisibility(View.GONE);
		}

			// Each button is looked up only if not already known, and only play, pause and stop
			// get this activity as click listener here; taps are routed through onClick by view
			// id.
			if (playButton == null)
				playButton = (ImageButton)findViewById(R.id.play);

			if (playButton != null)
				playButton.setOnClickListener(this);

			if (pauseButton == null)
				pauseButton = (ImageButton)findViewById(R.id.pause);

			if (pauseButton != null)
				pauseButton.setOnClickListener(this);

			if (stopButton == null)
				stopButton = (ImageButton)findViewById(R.id.stop);

			if (stopButton != null)
				stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// improve performance if you know that changes in content
		// do not change the size of the recyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only replaced while unset, so a value already chosen survives.
		if (stationId == -1)
			stationId = StationNames.getDefaultIndex(this);

		// true when track info was showing or being fetched before the restart
		boolean hasBundle = false;
		// Restores track info and menu state; hasBundle becomes true if the dialog was showing or
		// a fetch was pending, which later makes the playlist load use a max age of 0 instead of
		// one day.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			hasBundle = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				hasBundle = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the restored title back into the title view right away, before the service
			// reports anything.
			if (statusText != null)
				setStatusText(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Auto-play is taken from the intent only on first creation, so recreating the activity
		// after rotation does not start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayPending = false;

		// When the manager is not already expanding, a non-expandable playlist is built here
		// directly from the resource arrays and shown at once; an expandable one is requested from
		// the manager, whose PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast continues the work.
		if (!Radio165826_PlaylistManager.isExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio165826_track_types, R.array.Radio165826_track_files);
			if (!playlistExpandable) {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio165826/radio_playlist_406541_432666_165826";
				expander = expander.addTracks(this, R.array.Radio165826_track_files, R.array.Radio165826_track_titles,
						R.array.Radio165826_track_descriptions, R.array.Radio165826_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();

				updatePlaylistAdapter();
			}
			else {
				needRefreshAction = true;
				long maxAge = 0L;
				if (!showingTrackInfo && !hasBundle)
					maxAge = 86400000L;
				loadPlaylist(maxAge);
			}
		}
		else {
			// The manager is already busy, so no load is started here; on a fresh start
			// expandability is computed, otherwise the bundle supplied it. The refresh progress is
			// shown while the manager loads or expands.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio165826_track_types, R.array.Radio165826_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio165826_PlaylistManager.isLoadingOrExpanding(this))
				showRefreshProgress();
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// Remembered so a later rotation can be told apart; -1 stays when no display is available.
		if (display != null)
			lastRotation = display.getRotation();
		
		// -1 asks updateToolbarTextColor to take the colour from the toolbar theme.
		updateToolbarTextColor(-1);
	}

	/**
	 * With -1 the colour comes from the toolbar theme if one is set; with no theme the previous
	 * toolbarTextColor is kept, starting from its field default. The accent is then recomputed
	 * from the theme, and the icons are tinted with SRC_IN so only their shapes take the colour.
	 */
	private void updateToolbarTextColor(int textColor) {
		if (textColor == -1) {
			int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
				toolbarTextColor = textColor;
			}
		}
		else
			toolbarTextColor = textColor;
		
		toolbarAccentColor = toolbarTextColor;
		int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeRes != 0)
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), toolbarTextColor);
		
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null)
			playImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null)
			pauseImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		
		TextView trackView = (TextView)findViewById(R.id.track_title);
		if (trackView != null)
			trackView.setTextColor(toolbarTextColor);
		
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setTextColor(toolbarTextColor);
		
		ImageView stopImage = (ImageView)findViewById(R.id.stop);
		if (stopImage != null)
			stopImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}


	/**
	 * Dialog 2 shows track info in the inflated view kept in trackInfoView; both OK and cancel
	 * clear showingTrackInfo so the dialog is not shown again after recreation. Dialog 3 is an
	 * indeterminate progress dialog shown while info is fetched.
	 */
	@Override protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				final LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialogInterface, int buttonId) {
							showingTrackInfo = false;
						}})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}})
					.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the fetch and drops the cached
						// dialog with removeDialog, so the next showDialog(3) builds a fresh one
						// and its prepare step starts a new fetch.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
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

	/**
	 * Runs on each showDialog. For 2 it copies the trackInfo strings into the view; for 3 it
	 * starts the fetch for pendingTrackItem, choosing the loader from the item type.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Filled only while showingTrackInfo is true and the view exists. Each of the five
				// optional sections below shows its heading, divider line and text together, or
				// hides all three when its string is null or empty.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView;
					{
						String text = getString(R.string.track_has_no_title);
						textView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (textView != null) {
							// An empty or null title shows the track_has_no_title string instead.
							if (trackInfoTitle != null && trackInfoTitle.length() > 0)
								text = trackInfoTitle;
							textView.setText(text);
						}
					}
					{
						View heading = trackInfoView.findViewById(R.id.artist_heading);
						View line = trackInfoView.findViewById(R.id.artist_line);
						textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (heading != null)
								heading.setVisibility(View.VISIBLE);
							if (line != null)
								line.setVisibility(View.VISIBLE);
							if (textView != null) {
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null)
								heading.setVisibility(View.GONE);
							if (line != null)
								line.setVisibility(View.GONE);
							if (textView != null)
								textView.setVisibility(View.GONE);
						}
					}
					{
						View heading = trackInfoView.findViewById(R.id.album_heading);
						View line = trackInfoView.findViewById(R.id.album_line);
						textView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (heading != null)
								heading.setVisibility(View.VISIBLE);
							if (line != null)
								line.setVisibility(View.VISIBLE);
							if (textView != null) {
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null)
								heading.setVisibility(View.GONE);
							if (line != null)
								line.setVisibility(View.GONE);
							if (textView != null)
								textView.setVisibility(View.GONE);
						}
					}
					{
						View heading = trackInfoView.findViewById(R.id.year_heading);
						View line = trackInfoView.findViewById(R.id.year_line);
						textView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (heading != null)
								heading.setVisibility(View.VISIBLE);
							if (line != null)
								line.setVisibility(View.VISIBLE);
							if (textView != null) {
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null)
								heading.setVisibility(View.GONE);
							if (line != null)
								line.setVisibility(View.GONE);
							if (textView != null)
								textView.setVisibility(View.GONE);
						}
					}
					{
						View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View line = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (heading != null)
								heading.setVisibility(View.VISIBLE);
							if (line != null)
								line.setVisibility(View.VISIBLE);
							if (textView != null) {
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null)
								heading.setVisibility(View.GONE);
							if (line != null)
								line.setVisibility(View.GONE);
							if (textView != null)
								textView.setVisibility(View.GONE);
						}
					}
					{
						View heading = trackInfoView.findViewById(R.id.description_heading);
						View line = trackInfoView.findViewById(R.id.description_line);
						textView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (heading != null)
								heading.setVisibility(View.VISIBLE);
							if (line != null)
								line.setVisibility(View.VISIBLE);
							if (textView != null) {
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);

								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// Posting defers the scroll until the new text has been laid
									// out; scrolling at once could be limited by the old content
									// height.
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (heading != null)
								heading.setVisibility(View.GONE);
							if (line != null)
								line.setVisibility(View.GONE);
							if (textView != null)
								textView.setVisibility(View.GONE);
						}
					}
				}

				break;
			case 3: {
				final AudioItem pendingItem = pendingTrackItem;
				if (pendingItem != null) {
					// Live streams: if the URL is not lastBadHtml, StreamInfoTask2 queries it with
					// a Radio165826$15 listener; otherwise empty info is shown at once without a
					// network call.
					if (pendingItem.type.isLiveStream()) {
						if (isNotLastBad(pendingItem.uri)) {
							pendingTrackItem = pendingItem;
							StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new Radio165826$15(this, pendingItem));
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(pendingItem.uri);
						}
						else
							showTrackInfo(pendingItem, TrackInfo2.empty());
						break;
					}

					pendingTrackItem = pendingItem;

					// Asset tracks are opened from the APK assets, prefixed by the playlist folder
					// when it is non-empty: folder "music" and uri "a.mp3" give "music/a.mp3".
					if (pendingItem.isAsset()) {
						MetadataLoader infoTask = new MetadataLoader(new Radio165826$16(this, pendingItem));
						trackInfoTask = infoTask;
						try {
							String filename = pendingItem.uri;
							String assetDir = playlist != null ? playlist.folder : null;
							if (assetDir != null && !"".equals(assetDir)) {
								filename = assetDir + "/" + filename;
							}
							infoTask.execute(getAssets().openFd(filename));
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Radio165826$17(this, pendingItem));
							}
						}
					}
					else {
						// Any other item is queried by its URI with StreamInfoTask and the same
						// listener type as assets.
						StreamInfoTask remoteTask = new StreamInfoTask(new Radio165826$16(this, pendingItem));
						trackInfoTask = remoteTask;
						remoteTask.execute(pendingItem.uri);
					}
				}
				else {
					// With no item to fetch, Radio165826$18 is posted to the UI handler.
					if (uiHandler != null) {
						uiHandler.post(new Radio165826$18(this));
					}
				}
			}
			break;
		}
	}

	/**
	 * Clears the fetch state at once, then on the UI thread swaps the progress dialog for dialog 2
	 * with freshly filled fields scrolled to the top. Nothing happens if uiHandler is null.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNotLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Static pass-throughs that let other classes reach this activity's private and package state.
	 */
	static void showLiveTrackInfo(Radio165826 radio, AudioItem item, TrackInfo2 info) {
		radio.showTrackInfo(item, info);
	}

	static void clearTrackInfoTask(Radio165826 radio) {
		radio.trackInfoTask = null;
	}

	static void clearPendingTrackInfoItem(Radio165826 radio) {
		radio.pendingTrackItem = null;
	}

	static void resetTrackInfoScroll(Radio165826 radio) {
		radio.trackInfoScrollY = 0;
	}

	/**
	 * With real info the title becomes the item title, a blank line and the song title; the server
	 * section lists online or offline (status other than 0 is online), current and unique
	 * listeners, peak, maximum and bitrate, one per line. TrackInfo2.empty() is compared by
	 * identity. Artist, album and year are always cleared, so those sections hide.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
		String shoutcast;
		if (info != null && info != TrackInfo2.empty()) {
			String newline = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0)
				trackInfoTitle = item.title + newline + newline + info.getSongTitle();
			else
				trackInfoTitle = item.title;

			shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
				+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
				+ getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
				+ getString(R.string.metadata_max_listeners, info.maxListeners) + newline
				+ getString(R.string.metadata_bitrate, info.bitrate);
		}
		else {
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
	 * False for a null URL or one equal to lastBadHtml.
	 */
	private boolean isNotLastBad(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the file at the
	 * service's path for it exists.
	 */
	private boolean localFileExists(String localName) {
		return audioCacheService != null && localName != null && localName.length() > 0
				&& new File(audioCacheService.getFilePath(localName)).exists();
	}


	/**
	 * Type 1, 2 or 3 selects ringtone, notification or alarm sound. The type and position are
	 * stored because the permission result arrives later, and the type doubles as the request
	 * code, which onRequestPermissionsResult maps back. With permission already granted the sound
	 * is set at once and the pending values cleared.
	 */
	private void checkStoragePermission(int type, int position) {
		pendingPermissionType = type;
		pendingPermissionTrack = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// A rationale dialog is shown first when the platform asks for one; only its OK button
			// goes on to request the permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio165826.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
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
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
			}
			else
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}

		switch (type) {
			case 1:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * The same listener handles OK and Cancel and tells them apart by the button code.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}


	/**
	 * Request codes 1 to 3 match the types from checkStoragePermission, and the stored
	 * pendingPermissionTrack supplies the position. The pending values are cleared afterwards
	 * whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Each precondition fails with its own toast: external storage mounted, a playlist, a valid
	 * index, a track that is not a live stream, and telephony when setting a ringtone. On success
	 * SetRingtoneService gets the item, the playlist folder and the type, and reports back through
	 * the receiver registered in onStart.
	 */
	private void setRingtone(final int position, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				final AudioItem ad = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (ad != null) {
					if (!ad.type.isLiveStream()) {

						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", ad);
							intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Throws IllegalArgumentException for any value other than the three RingtoneManager types.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}

		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
	 * without.
	 */
	private boolean hasTelephony() {
		TelephonyManager t = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return t == null || t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Below Android M the write-settings permission is granted with installation, so this returns
	 * true there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);

		return true;
	}

	/**
	 * -1 means no ringtone request is waiting for a permission.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private int lastRotation = -1;

	/**
	 * Stores the request, then, if the user agrees, opens the system write-settings screen for
	 * this package with request code 50; onActivityResult continues from there.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		pendingPermissionType = type;
		pendingPermissionTrack = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

	/**
	 * On return from the write-settings screen the stored request goes on to the storage
	 * permission check if writing is now allowed and a request is waiting; otherwise it is
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
						checkStoragePermission(pendingPermissionType, pendingPermissionTrack);
				}
				else {
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	
	/**
	 * True when the service is connected and plays a playlist that isSameAs ours; the playback
	 * views and AudioServiceReceiver react only in that case.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean timeBlinkOn = false;
	/**
	 * Each run flips the time view between visible and invisible, which makes the timer blink
	 * while paused.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (timeBlinkOn)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	private void startBlinking() {
		if (blinkController != null)
			blinkController.start();
	}

	/**
	 * Besides stopping the blink, forces the time view visible so it cannot be left hidden
	 * mid-blink.
	 */
	private void stopBlinking() {
		if (blinkController != null && timeCurrentView != null) {
			blinkController.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * Play hands our playlist to the service and sends its play action with the current index (0
	 * without a playlist). Previous and next go through the service only when our playlist is the
	 * one playing; otherwise they just move the local cursor and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);

					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.prev:
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				break;

			case R.id.next:
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;

			case R.id.indicator_shuffle:
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				break;

			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
			// step.
			case R.id.indicator_repeat:
				Playlist.RepeatMode m = Playlist.repeatModeOf(playlist);

				switch (m) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
				break;
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, then stores its name under
	 * REPEAT_MODE; commit writes synchronously. A null or empty toast text, as the menu items
	 * pass, shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastStr) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		
		SharedPreferences p = getAudioPreferences();
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString("REPEAT_MODE", mode.name());
				e.commit();
			}
		}
		if (toastStr != null && toastStr.length() > 0)
			showToast(toastStr);
	}

	

	/**
	 * Applies the mode to both our playlist and the service's playlist, which can be different
	 * objects, and stores it under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastStr) {
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist playerPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (playerPlaylist != null)
			playerPlaylist.shuffleMode = mode;

		SharedPreferences p = getAudioPreferences();
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString("PLAYLIST_MODE", mode.name());
				e.commit();
			}
		}
		if (toastStr != null && toastStr.length() > 0)
			showToast(toastStr);
	}

	private void showToast(String toastStr) {
		if (toastStr != null && toastStr.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast == null)
				return;

			toast.setText(toastStr);
			toast.show();
		}
	}

	/**
	 * A fixed preference file name, unlike the list position, which uses this activity's own
	 * getPreferences file.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Takes the mode from our playlist first, then from the service, and falls back to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Scrolls to the index saved by saveListPosition, or to the top when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible (-1), plus the player
	 * state and current track. Runs on pause and before a refresh.
	 */
	private void saveListPosition() {
		if (layoutManager == null)
			return;

		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1)
			index = 0;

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

	/**
	 * Binds the service at most once per start with the START action and player type 3, and
	 * registers each receiver only if not already registered. The views are refreshed here, but
	 * updatePlayerViews does nothing until the service is known.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
			filter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.Radio165826.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zalrabex.music90s.radio.Radio165826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zalrabex.music90s.radio.Radio165826.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zalrabex.music90s.radio.Radio165826.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zalrabex.music90s.radio.Radio165826.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		updatePlayerViews();
	}

	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();

		retainingInstance = false;
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Radio165826_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		// Everything onStart set up is torn down here, so broadcasts no longer update the screen
		// while it is stopped.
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

		// Forgetting the title view makes the next setStatusText look it up again; removing the
		// callbacks ends the repeating timer updates.
		trackTitleView = null;
		if (timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressUpdater);
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	public void onDestroy() {
		// The fetch is cancelled only here and from the progress dialog, so it survives onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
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
	protected void onRestart() {
		super.onRestart();
		// For an expandable playlist the manager's saved status decides: EXPANDED expands again
		// and SAVED reloads the file with a one-day max age; other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio165826_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live view only while dialog 2 is showing; the other
	 * values are always written, null included.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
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


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);


		// Share stays as an always-visible action with its icon; otherwise it is removed from the
		// menu.
		if (showShareAction) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);

		// The refresh item is kept only when needed, and a progress request made before the menu
		// existed is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}




	/**
	 * Share text comes from the service's now-playing text, skipping the no_track placeholder,
	 * plus the URI of a remote current item; otherwise from the playlist's current item; otherwise
	 * from the station name. The shuffle cases leave handled false, so the result comes from
	 * super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.share: {
				String text = "";
				if (audioService != null && audioService.isActive()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, trackTitle);

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0)
							text += " ";
						text += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1)
					text = getShareText(playlist.getCurrentItem());

				if (text.length() == 0)
					text = getString(R.string.listening_to, StationNames.getName(this, stationId));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				handled = true;
				break;
			}

			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleType = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleType, null);
				break;

			}

			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleType = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleType, null);
				break;

			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;

			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;

			}

			// Saves the list position first, so updatePlaylistAdapter can restore it after the new
			// playlist arrives.
			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			case R.id.goto_current_track: {
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}


	private PendingLoader audioCacheRef;

	/**
	 * On connect the service is pointed at audio_cache.dat as its current file and
	 * Radio165826_cache.dat is preloaded.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			audioCacheBound = true;
			final String stockCacheFilename = "audio_cache.dat";
			audioCacheService.setCurrentFile(stockCacheFilename);
			final String rapidCacheFilename = "Radio165826_cache.dat";
			audioCacheService.preload(rapidCacheFilename);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioCacheBound = false;
			audioCacheRef = null;
		}
	};

	/**
	 * On connect an empty service gets our playlist; if the service already has the same playlist,
	 * we adopt its instance so both share the current index and state, and the adapter is rebound.
	 * Any pending auto-play then starts.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			audioServiceBound = true;

			updatePlayerViews();

			if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
				startBlinking();

			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if (p == null || p.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(p)) {
					playlist = p;

					audioService.playerType = 3;

					audioService.setAutoPlay(false);

					final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(p);
				}

				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioServiceBound = false;
		}
	};
	
	/**
	 * Registers a new empty playlist built with this activity's settings as the manager's current
	 * playlist, then asks the manager to fill it from the resource arrays and save the result to
	 * Radio165826_playlist.json. The PLAYLIST_EXPANDED broadcast delivers it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.zalrabex.music90s.radio.Radio165826.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio165826_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio165826/radio_playlist_406541_432666_165826";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio165826_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio165826_track_files);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio165826_track_titles);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio165826_track_descriptions);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio165826_track_types);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio165826_playlist.json");
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}
	
	/**
	 * Creates the adapter the first time and later only swaps its playlist. Auto-play starts only
	 * when the service is stopped, or paused on a different playlist: with the service playing our
	 * list, a request for track 2 is dropped and reset to -1.
	 */
	private void updatePlaylistAdapter() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio165826));
		else {
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				Playlist p = audioService.getPlaylist();
				final boolean samePlaylist = playlist.isSameAs(p);
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(autoPlayTrackIndex);
				autoPlayTrackIndex = -1;
			}
			else if (autoPlayPending) {
				Playlist p = audioService.getPlaylist();
				final boolean samePlaylist = playlist.isSameAs(p);
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(0);
			}
			else
				return;

			autoPlayPending = false;
		}
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (position < 0)
			return;

		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Sets the current index, then needs both the adapter's item and the service; the play intent
	 * carries only the track index. If the service is not bound yet, the same intent is used to
	 * bind it.
	 */
	private void playTrack(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);

		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
			startService(intent);

			// Dropping the cached title view makes updatePlayerViews reload the status text.
			trackTitleView = null;
			if (!audioServiceBound) {
				audioServiceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updatePlayerViews();
		}
	}


	/**
	 * The group id encodes the action and the item id the playlist position; onContextItemSelected
	 * decodes both. Ringtone also needs telephony.
	 */
	@Override
	public void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem ad = playlist.getItem(position);
			if (ad != null) {
				menu.setHeaderTitle(ad.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);


			if (showRingtoneMenu && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (showNotificationMenu)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (showAlarmMenu)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (showShareMenu)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Hide the ringtone, notification and alarm entries while leaving sharing on;
	 * onContextItemSelected checks the same flags again.
	 */
	private boolean showRingtoneMenu = false;
	private boolean showNotificationMenu = false;
	private boolean showAlarmMenu = false;

	private boolean showShareMenu = true;
	private boolean showShareAction = true;

	/**
	 * Item id -1 is handed to super; otherwise the group selects the action for that position.
	 * Groups 1 to 3 first need the write-settings permission, then storage permission.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int playlistIndex = item.getItemId();
		if (playlistIndex == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			case 1:
				if (!showRingtoneMenu)
					break;

				if (canWriteSettings())
					checkStoragePermission(1, playlistIndex);
				else
					requestWriteSettingsPermission(1, playlistIndex);
				break;
			case 2:
				if (!showNotificationMenu)
					break;

				if (canWriteSettings())
					checkStoragePermission(2, playlistIndex);
				else
					requestWriteSettingsPermission(2, playlistIndex);
				break;

			case 3:
				if (!showAlarmMenu)
					break;

				if (canWriteSettings())
					checkStoragePermission(3, playlistIndex);
				else
					requestWriteSettingsPermission(3, playlistIndex);
				break;

			case 4:
				if (!showShareMenu)
					break;

				Intent shareIntent = null;
				if (this.playlist != null) {
					AudioItem ad = this.playlist.getItem(playlistIndex);
					if (ad != null) {
						String text = getShareText(ad);

						if (text.length() == 0) {
							text = getString(R.string.listening_to, StationNames.getName(this, stationId));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);

					} else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				if (shareIntent != null)
					startActivity(shareIntent);
				break;

			// Starts the track info flow: onPrepareDialog(3) fetches info for this item.
			case 6:
				if (this.playlist != null) {
					AudioItem ad = this.playlist.getItem(playlistIndex);
					if (ad != null) {
						pendingTrackItem = ad;
						showDialog(3);
					}
				}
				break;

			// Queues a download that plays when finished: a PendingIntent for the play action
			// carries the playlist id, the manager prefix, an optional title and a second
			// PendingIntent that reloads Radio165826_playlist.json.
			case 11:
				if (this.playlist != null) {
					AudioItem ad = this.playlist.getItem(playlistIndex);
					if (ad != null && ad.isDownloadable() && !ad.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from IdGenerator, so one
						// with an equal intent is not reused by the system.
						int requestId = IdGenerator.nextId();

						final Playlist p = playlist;
						String title = ad.title;
						Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", playlistIndex);
						playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
						if (p != null)
							playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", p.id);

						playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio165826_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);

						Intent manualPlaylistLoadIntent = Radio165826_PlaylistManager.createLoadIntent(this, "Radio165826_playlist.json");
						PendingIntent pendingManualPlaylistLoadIntent = PendingIntent.getService(this, IdGenerator.nextId(), manualPlaylistLoadIntent, 0);

						playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT", pendingManualPlaylistLoadIntent);

						PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);

						// The cache service is called directly when bound; otherwise the DOWNLOAD
						// action carries the URI and the auto-play intent.
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(ad.uri, false, true, pendingIntent);
							}
							else {
								Intent i = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", ad.uri);
								i.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
								i.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(i);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case 12:
				if (this.playlist != null) {
					AudioItem ad = this.playlist.getItem(playlistIndex);
					if (ad != null && ad.isDownloadable() && !ad.type.isLiveStream()) {
						if (audioCacheService != null)
							audioCacheService.downloadFile(ad.uri);
						else {
							Intent i = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", ad.uri);
							i.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
							startService(i);
						}
					}
				}
				break;

			case 13:
				if (this.playlist != null) {
					if (audioCacheService != null) {
						AudioItem ad = this.playlist.getItem(playlistIndex);
						if (ad != null)
							audioCacheService.cancelDownload(ad.uri);
					}
				}
				break;

			case 14:
			case 15:
				playTrack(playlistIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when this row is the current track of the playlist the
			// service is playing.
			case 16:
				if (audioService != null) {
					final boolean p;
					if (playlist != null)
						p = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex);
					else
						p = false;

					if (p) {
						audioService.playerType = 3;

						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 17:
				if (audioService != null) {
					final boolean p;
					if (playlist != null)
						p = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex);
					else
						p = false;

					if (p) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			// Stops playback if this row is playing, and resets the cached size to 0 when the
			// cache service is bound, then redraws the list.
			case 18:
				if (audioService != null && playlist != null) {
					final boolean p = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex);

					boolean notifyAdapter = false;
					if (p) {
						audioService.playerType = 3;

						audioService.setAutoPlay(false);

						audioService.stopPlayback();

						if (audioCacheService != null)
							audioCacheService.setItemSize(playlist.getUri(playlistIndex), 0);
						notifyAdapter = true;
					}
					else {
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(playlistIndex), 0);
							notifyAdapter = true;
						}
					}

					if (notifyAdapter) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			case 19:
				if (this.playlist != null) {
					AudioItem ad = this.playlist.getItem(playlistIndex);
					if (ad != null) {
						if (audioCacheService != null)
							audioCacheService.deleteCachedFile(ad.uri);
						else {
							Intent i = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", ad.uri);
							startService(i);
						}
					}
				}
				break;


			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}


	/**
	 * Reconciles the cache records of every playlist item with files on disk, network state and
	 * the player, in the background, and reports whether any record changed so onPostExecute
	 * redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		Radio165826 radio;

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean updated = false;

			Playlist p = radio.playlist;

			if (p != null && radio.audioCacheService != null) {
				boolean needNetwork = NetworkState.isConnected();
				boolean needWiFi = NetworkState.isDownloadAllowed();

				if (radio.audioService != null) {
					final boolean playlistActive = radio.playlist.isSameAs(radio.audioService.getPlaylist());

					AudioItem nowPlaying;
					if (playlistActive)
						nowPlaying = radio.audioService.getCurrentItem();
					else
						nowPlaying = AudioItem.empty();

					final int count = radio.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem ad = radio.playlist.getItem(i);
						if (ad == null)
							continue;

						String path = ad.uri;

						// nowPlaying is AudioItem.empty() when another playlist plays, so no item
						// here matches it.
						final boolean nowPlayingItem = ad.isSameAs(nowPlaying);

						if (radio.audioCacheService.hasItem(path)) {
							CacheItem cacheItem = radio.audioCacheService.getCacheItem(path);
							if (cacheItem.cached) {
								// A cached flag survives only when NetworkState.isConnected()
								// holds and the local file still exists. Otherwise the item is
								// marked not cached.
								if (!(needNetwork && radio.localFileExists(cacheItem.fileName))) {
									radio.audioCacheService.setItemFlag(path, false);
									updated = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (needNetwork && radio.localFileExists(cacheItem.fileName))
									radio.audioCacheService.setItemFlag(path, true);
								else
									radio.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);

								updated = true;
							}

							CacheItem.CacheState status = cacheItem.state;

							// Queued items are handed back to the download queue only when
							// NetworkState.isDownloadAllowed() allows it. Live streams and non-cacheable
							// items are never queued.
							if (needWiFi && status == CacheItem.CacheState.QUEUED) {
								if (ad.isDownloadable() && !ad.type.isLiveStream())
									radio.audioCacheService.downloadFile(ad.uri);
							}
							else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
									&& (!playlistActive || !nowPlayingItem)) {
								radio.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}

						// The current item takes STREAMING or PLAYING from the service, or PAUSED;
						// in any other state it is left as is.
						if (playlistActive && nowPlayingItem) {
							CacheItem.CacheState newState;
							if (radio.audioService.isPlaying()) {
								if (radio.audioService.isStreaming())
									newState = CacheItem.CacheState.STREAMING;
								else
									newState = CacheItem.CacheState.PLAYING;
							}
							else if (radio.audioService.isPaused())
								newState = CacheItem.CacheState.PAUSED;
							else
								continue;

							radio.audioCacheService.setItemStatus(path, newState);
							updated = true;
						}
					}
				}
				else {
					final int count = radio.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem ad = radio.playlist.getItem(i);
						if (ad == null)
							continue;

						String path = ad.uri;

						if (radio.audioCacheService.hasItem(path)) {
							CacheItem cacheItem = radio.audioCacheService.getCacheItem(path);
							if (cacheItem.cached) {
								if (needNetwork && radio.localFileExists(cacheItem.fileName))
									continue;

								radio.audioCacheService.setItemFlag(path, false);
							}
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;

								if (needNetwork && radio.localFileExists(cacheItem.fileName))
									radio.audioCacheService.setItemFlag(path, true);
								else
									radio.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
							}

							updated = true;
						}
					}
				}
			}
			else if (radio.playlist != null) {
				final AudioCacheService cache = radio.audioCacheService;
			}

			return Boolean.valueOf(updated);
		}

		@Override
		protected void onPostExecute(Boolean updated) {
			// Skips the redraw when cancelled, when nothing changed or when the list view is gone.
			if (isCancelled())
				return;

			if (!updated.booleanValue())
				return;

			if (radio.recyclerView == null)
				return;

			final RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}

		@Override
		protected void onCancelled() {
		}
	}

	// Adopts the new playlist in the audio service, keeping its current track when it is the same list
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();
				// When the service's list differs from ours but isSameAs the new one, its current
				// track is carried over: the service index if it still points at the playing item,
				// otherwise the playing item looked up in the new list, first as item, then by
				// URI. If it moved from index 3 to 5, 5 is chosen.
				if (!audioPlaylist.matches(playlist)) {
					// A service playing an unrelated playlist is left alone.
					if (!audioPlaylist.isSameAs(newPlaylist))
						return;

					int track = audioPlaylist.getCurrentIndex();
					if (track == -1 || !AudioItem.areSame(audioPlaylist.getItem(track), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							track = newPlaylist.indexOf(current);
							if (track == -1)
								track = newPlaylist.indexOfUri(current.uri);
						}
						else
							track = -1;
					}
					if (newPlaylist.isValidIndex(track))
						newPlaylist.setCurrentIndex(track);
				}
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.zalrabex.music90s.radio.Radio165826.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// needStop is true when the service exists and either has no playlist or one that
				// isSameAs ours; an unrelated playlist in the service makes it false.
				boolean needStop = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
				
				// The new playlist inherits repeat and shuffle from the old one, so a reload keeps
				// the user's modes.
				Playlist.RepeatMode newRepeat = Playlist.repeatModeOf(playlist);
				Playlist.ShuffleMode newMode = getShuffleMode();
				Playlist p = Radio165826_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = newRepeat;
					playlist.shuffleMode = newMode;

					syncServicePlaylist(playlist);
					
					updatePlaylistAdapter();
					savePlaylist();
					
					if (needStop) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					updatePlayerViews();
					
					if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
			}
			else if ("com.zalrabex.music90s.radio.Radio165826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy, so the playlist is built anew from the resource arrays.
				expandPlaylist();
			}
			else if ("com.zalrabex.music90s.radio.Radio165826.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as a load, without saving here, since the expand request asked the manager
				// to save after expanding.
				boolean needStop = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
				
				Playlist.RepeatMode newRepeat = Playlist.repeatModeOf(playlist);
				Playlist.ShuffleMode newMode = getShuffleMode();
				Playlist p = Radio165826_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = newRepeat;
					playlist.shuffleMode = newMode;

					syncServicePlaylist(playlist);
					
					updatePlaylistAdapter();
					
					if (needStop) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				
				hideRefreshProgress();
			}
			else if ("com.zalrabex.music90s.radio.Radio165826.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.zalrabex.music90s.radio.Radio165826.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus; only ERROR_EXPANDING needs handling, to hide the progress.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}


	
	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run on the
	 * UI thread.
	 */
	private final Handler uiHandler = new Handler();

	
	/**
	 * The manager reads the playlist from its static current slot, so that is set before the SAVE
	 * request starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.zalrabex.music90s.radio.Radio165826.PlaylistManager.action.SAVE", null, this,
				Radio165826_PlaylistManager.class);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio165826_playlist.json");
		Radio165826_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.zalrabex.music90s.radio.Radio165826.PlaylistManager.action.LOAD", null, this,
				Radio165826_PlaylistManager.class);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio165826_playlist.json");
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * Shows the service position on the seek bar if present and in the timer, with -1 as "0:00".
	 * It reposts itself every 1000 ms while playing, so the chain ends once playback pauses or
	 * stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);

						final String timeStamp = TimeFormatter.format(pos);
						setTimeText(timeStamp);
					}
					else {
						seekBar.setProgress(pos);
						setTimeText("0" + ":00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(Radio165826.this.progressUpdater, 1000L);
				}
				else {
					final int pos = audioService.getPosition();
					if (pos != -1) {
						final String timeStamp = TimeFormatter.format(pos);
						setTimeText(timeStamp);
					}
					else {
						setTimeText("0" + ":00");
					}

					if (audioService.isPlaying())
						timeCurrentView.postDelayed(Radio165826.this.progressUpdater, 1000L);
				}
			}
		}
	};
	
	/**
	 * Acts only when our playlist is the active one. The status text is reloaded only while no
	 * title view is cached, and the timer callback is removed before posting so only one update
	 * chain runs.
	 */
	private void updatePlayerViews() {
		if (audioService != null && isPlaylistActive()) {
			if (audioService.isActive()) {
				if (trackTitleView == null)
					setStatusText(audioService.getNowPlayingText());

				int pos = audioService.getPosition();
				final String timeStamp = pos != -1 ? TimeFormatter.format(pos) : "0" + ":00";
				setTimeText(timeStamp);

				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
			else
				setTimeText("0" + ":00");

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
			seekBar.setProgress(0);

		setTimeText("0" + ":00");
	}

	
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Every broadcast is ignored while the service plays some other playlist.
			if (!isPlaylistActive()) {
				return;
			}

			if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
				final String playbackStateStr = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
				intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);

				// valueOf throws IllegalArgumentException for a missing or unknown state name.
				final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateStr);

				switch (playbackState) {
				case Preparing:
					if (audioService != null)
						setStatusText(audioService.getNowPlayingText());

					updatePlayPauseButtons(true);
					
					stopBlinking();

					if (seekBar != null)
						seekBar.setProgress(0);

					setTimeText("0" + ":00");
					break;

				case Stopped:
					resetProgress();

					updatePlayPauseButtons(false);
					
					stopBlinking();

					// On stop the title is cleared unless it already shows the no_track
					// placeholder.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setStatusText("");
					break;

				case Playing:
					updatePlayerViews();
					
					updatePlayPauseButtons(true);
					
					stopBlinking();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				default:
					break;
				}
				
				// Redraws the list after every state change so row indicators follow playback.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int pos = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);

					final String timeStamp = TimeFormatter.format(pos);
					setTimeText(timeStamp);
				}
				else {
					final int pos = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);

					final String timeStamp = TimeFormatter.format(pos);
					setTimeText(timeStamp);
				}
			} else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; while stopped, new text is blanked unless the title
				// shows no_track: stopped with title "Song A" and new text "Song B" gives "".
				if (nowPlaying == null || nowPlaying.length() == 0)
					nowPlaying = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlaying = "";
				}

				setStatusText(nowPlaying);
			} else if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setStatusText(errorMessage);
			}
		}
	}

	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	
	/**
	 * Both views are looked up lazily on first use; onStop clears seekBar, and onStop removes the
	 * timer callback from timeCurrentView.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;

	/**
	 * Appends artist, album and year that are non-empty, comma-separated, in parentheses: title
	 * "Song", artist "Band", album "Live" gives "Song (Band, Live)". A remote item adds a space
	 * and its URI; with no title only the URI is used. The result is wrapped in listening_to.
	 */
	private String getShareText(AudioItem item) {
		String track;
		
		if (item != null) {
			String title = item.title;
			track = "";
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean useArtist = artist != null && artist.length() > 0;
				boolean useAlbum = album != null && album.length() > 0;
				boolean useYear = year != null && year.length() > 0;


				if (useArtist || useAlbum || useYear) {
					String subtitle = "";

					if (useArtist) {
						subtitle += artist;

						if (useAlbum)
							subtitle += ", " + album;

						if (useYear)
							subtitle += ", " + year;

					} else if (useAlbum) {
						subtitle += album;

						if (useYear)
							subtitle += ", " + year;

					} else if (useYear) {
						subtitle += year;
					}

					track = title + " (" + subtitle + ")";

				} else track = title;

				if (item.isRemote()) {
					if (track.length() > 0)
						track += " ";

					track += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0)
				track = item.uri;
		}
		else
			track = "";
		
		return getString(R.string.listening_to, track);
	}

	private TextView trackTitleView;
	
	/**
	 * Records the text even when the view is missing, so it can still be saved and restored.
	 */
	private void setStatusText(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setTimeText(String timeStamp) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);

		if (timeCurrentView != null)
			timeCurrentView.setText(timeStamp);
	}

	/**
	 * Playing counts only when our playlist is active, and exactly one of play and pause is
	 * visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (isPlaying && isPlaylistActive())
			isPlaying = true;
		else
			isPlaying = false;

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null) {
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null) {
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Expands the refresh item's action view when the item exists; otherwise the request waits for
	 * the menu.
	 */
	private void showRefreshProgress() {
		boolean waiting = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			waiting = false;
		}
		// remembered so the progress starts once the refresh item exists
		startProgressWhenReady = waiting;
	}
	
	/**
	 * Also cancels a waiting request, so a later menu creation does not start the progress.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

}
