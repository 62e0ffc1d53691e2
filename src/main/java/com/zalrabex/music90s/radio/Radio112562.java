/*
 * Runs the radio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop and skip requests to AudioService as intents, while also holding the
 * bound service for direct calls. Playlist loading and expansion run in
 * Radio112562_PlaylistManager; its results arrive as local broadcasts, replace the `playlist`
 * field and are pushed into the service. Playback state comes back through AudioServiceReceiver
 * and the one-second progressUpdater. Most UI updates pass through isPlaybackActive, so they apply
 * only while the local playlist is the one the service plays. onStart binds the service and
 * registers receivers, and onStop undoes both.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.app.AlertDialog;
import android.support.v4.view.MenuItemCompat;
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

import com.zalrabex.music90s.radio.AudioService.PlaybackState;
import com.zalrabex.music90s.radio.CacheItem.CacheState;
import com.zalrabex.music90s.radio.Playlist.AdvanceReason;
import com.zalrabex.music90s.radio.Playlist.ExpandMode;
import com.zalrabex.music90s.radio.Playlist.RepeatMode;
import com.zalrabex.music90s.radio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio112562 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Set and cleared only by audioCacheConnection, so it is true between the cache service
	 * connecting and disconnecting.
	 */
	private boolean cacheBound;
	private static boolean enabled = true;
	/**
	 * Static, so one helper instance serves every instance of this activity.
	 */
	private static ActivityHelper parentChecker = new ActivityHelper();
    /**
     * Obtained in onCreate; onStart and onStop use it to register and unregister the three local
     * receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Non-null exactly while registered: onStart creates and registers it, and onStop unregisters
     * it and nulls it. The null check in onStart depends on this pairing to avoid registering
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Both receivers follow the same rule as audioServiceReceiver: they are created and registered
	 * in onStart, then unregistered and nulled in onStop.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Cancelled with interruption and cleared in onStop, so its onPostExecute never touches the
     * list after the activity has stopped.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated when dialog 2 is created. onPrepareDialog fills its children, and
     * onSaveInstanceState reads its scroll view while the dialog is open.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is captured in onSaveInstanceState, reapplied
     * when dialog 2 is prepared, and reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* texts are written by fillTrackInfo and round-trip through the saved bundle,
     * so a re-created activity can rebuild dialog 2. A null or empty value hides that section's
     * heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while dialog 3 is up. It is saved as a Parcelable, so
     * after re-creation onPrepareDialog(3) finds it again and starts a new fetch; it is cleared on
     * success, failure or cancel.
     */
    AudioItem gettingTrackInfoItem;
	/**
	 * The running info fetch. It is stored before execute so the progress dialog's cancel listener
	 * and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewBadHtml: a live stream whose uri equals this value skips the network fetch
	 * and gets empty track info. It round-trips through the bundle under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Decides where the playlist comes from. When true, it goes through PlaylistManager load,
	 * expand and save; when false, onCreate builds it directly from the resource arrays.
	 */
	private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
	 * removed. showRefreshAction and hideRefreshAction act on it only when it is present.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the menu existed. onCreateOptionsMenu replays it
	 * through showRefreshAction, and it is saved in the bundle so the request survives
	 * re-creation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu. onCreate sets it whenever the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is open. The dialog's OK and cancel handlers clear it. onCreate loads
	 * the playlist with a maximum age of 0 when it is restored as true.
	 */
	boolean showingTrackInfo;
	/**
	 * -1 means no station is chosen yet; onCreate replaces it with StationNames.getDefaultIndex.
	 * It names the station in share text when nothing better is available.
	 */
	int stationId = -1;
	/**
	 * The list the screen shows. Manager broadcasts replace it, and onServiceConnected swaps in
	 * the service's own instance when the two are isSameAs, so both then share current index and
	 * state.
	 */
	private Playlist playlist;
	private PendingLoader cacheConnectionTask;
    private AudioService audioService;
	private AudioCacheService audioCacheService;
    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) and track position carried across the
     * permission dialogs and the system settings screen. -1 in either means nothing is pending;
     * every path resets both when it ends.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so quick mode changes replace the message instead of stacking
	 * toasts.
	 */
	private Toast toast = null;
	private int textColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	private int toolbarColor;
	/**
	 * serviceBound is true from onServiceConnected until onStop unbinds. bindRequested is set as
	 * soon as bindService is called, so a second onStart before the connection arrives does not
	 * bind again; both are cleared together on unbind.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags gate both the entries added in onCreateTrackContextMenu and the matching
	 * branches in onContextItemSelected.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
    private boolean canShare = true;
	private boolean showShareAction = true;
	/**
	 * Blink phase used by blinker; each run shows or hides the time view according to it and then
	 * flips it.
	 */
	private boolean titleVisible = false;
    /**
     * A no-argument Handler is bound to the looper of the thread that builds the activity, so
     * runnables posted from task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
    private TextView trackTitleView;
	private String statusText;
	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" extra on first creation, or -1 for none. It is consumed
	 * once, by whichever runs first with both a service and a playlist: onServiceConnected or
	 * refreshPlaylistView.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Takes the service out of the reference held by ServiceBinder; the null checks below
			// also cover a get() that returns null.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// Update UI
			syncPlaybackState();

			// Reconnecting to a paused service on the same playlist starts the blinking time
			// display at once, without waiting for a state broadcast.
			if (audioService != null && isPlaybackActive()) {
				PlaybackState state = audioService.getState();
				if (state == PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// An empty or missing service playlist is replaced by the local one. Otherwise the
				// local side gives way, but only when isSameAs holds. With different playlists
				// nothing is merged, and isPlaybackActive stays false.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Local playlist will replace empty service playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					// Service playlist will replace local playlist if different
					if (playlist.isSameAs(servicePlaylist)) {
						// Adopting the service's instance and re-pointing the adapter at it means
						// later index and state changes made by the service show up in the list
						// without copying.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// autoPlayTrack wins over pendingAutoPlay. Setting it back to -1 stops
				// refreshPlaylistView from starting the same track a second time.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // On connect, the cache service is pointed at "audio_cache.dat" and asked to preload
            // this activity's own cache file name.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Radio112562_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        	// The connection task is dropped with the binding, so it is not reused after the cache
        	// service goes away.
        	cacheBound = false;
			cacheConnectionTask = null;
        }
    };

	/**
	 * Each run toggles the current-time view, which makes it blink. It is started on Paused; the
	 * other playback states stop it and force the view visible again.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});
	
	/**
	 * Shows the service position on the seek bar (when there is one) and in the time text; -1
	 * shows "0:00". It reposts itself after 1000 ms only while the service reports playing, so the
	 * chain ends by itself on pause or stop. syncPlaybackState removes earlier posts before
	 * starting a new chain.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				int position;
				
				if (seekBar != null) {
					position = audioService.getPosition();
					
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					position = audioService.getPosition();
					
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
    };

    // Subclass method overrides

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Id 3 starts the info fetch for gettingTrackInfoItem each time the progress dialog is
		// shown. Id 2 copies the trackInfo* texts into the already inflated info view.
		super.onPrepareDialog(id, dialog);
		
		if (id == 3) {
			if (gettingTrackInfoItem != null) {
				// Live streams go to StreamInfoTask2, assets to MetadataLoader through an asset
				// descriptor, and any other uri to StreamInfoTask.
				if (gettingTrackInfoItem.type.isLiveStream()) {
					// isNewBadHtml is true when the uri is non-null and differs from lastBadHtml.
					// If lastBadHtml equals this uri, no request is made and TrackInfo2.empty()
					// goes straight to showTrackInfo, which gives a title-only dialog.
					if (isNewBadHtml(gettingTrackInfoItem.uri)) {
                        final AudioItem item = gettingTrackInfoItem;
                        StreamInfoTask2 streamTask = new StreamInfoTask2(new Radio112562$15(this, item));
                        trackInfoTask = streamTask;
						streamTask.execute(item.uri);
					} else {
						showTrackInfo(gettingTrackInfoItem, TrackInfo2.empty());
					}
				} else {
					final AudioItem item = gettingTrackInfoItem;
					// Asset paths are resolved against the playlist folder. For folder "music" and
					// uri "a.mp3" the opened path is "music/a.mp3"; a null or empty folder opens
					// the uri as it is.
					if (item.isAsset()) {
						MetadataLoader metadataTask = new MetadataLoader(new Radio112562$16(this, item));
						trackInfoTask = metadataTask;
						
						try {
							final AssetFileDescriptor afd;
							String uri = item.uri;
							String audioFolder = playlist != null ? playlist.folder : null;
							
							if (audioFolder == null || "".equals(audioFolder)) {
								afd = getAssets().openFd(uri);
							} else {
								afd = getAssets().openFd(audioFolder + "/" + uri);
							}
							
							metadataTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							
							if (handler != null) {
								handler.post(new Radio112562$17(this, item));
							}
						}
					} else {
						StreamInfoTask httpTask = new StreamInfoTask(new Radio112562$16(this, item));
						trackInfoTask = httpTask;
						httpTask.execute(item.uri);
					}
				}
			} else {
				// With no pending item nothing is fetched, and only a runnable is posted to the
				// handler.
				if (handler != null) {
					handler.post(new Radio112562$18(this));
				}
			}
		} else if (id == 2) {
			// The view is filled only while the dialog counts as open and its view exists. An
			// empty title falls back to track_has_no_title, and every other section is hidden with
			// GONE when its text is null or empty.
			if (showingTrackInfo && trackInfoView != null) {
				TextView txtView;

				txtView = (TextView)trackInfoView.findViewById(R.id.title_text);
				
				if (txtView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						txtView.setText(trackInfoTitle);
					} else {
						txtView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						
						if (scrollView != null) {
							// The restore is posted so it runs after the new description text has
							// been laid out; an immediate scrollTo would act on the old content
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
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// Cancelling here keeps a late fetch result from posting dialog work into an activity that
		// is being destroyed.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		gettingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
        ProgressDialog progressDialog;

        switch (id) {
        case 2:
        	// The inflated view is kept in a field because onPrepareDialog and onSaveInstanceState
        	// look up its children later.
        	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        	
        	dialog = new AlertDialog.Builder(this)
    		.setTitle(R.string.track_info_dialog_title)
    		.setView(trackInfoView)
    		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Both OK and cancel clear showingTrackInfo, so onSaveInstanceState and
					// onCreate stop treating the dialog as open.
					showingTrackInfo = false;
				}
	    	}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
        	break;
        case 3:
        	progressDialog = new ProgressDialog(this);
        	dialog = progressDialog;
        	progressDialog.setMessage(getString(R.string.getting_track_info));
        	progressDialog.setIndeterminate(true);
        	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        		@Override
        		public void onCancel(DialogInterface dialog) {
        			// Cancelling the progress dialog cancels the fetch and clears the pending
        			// item. removeDialog(3) discards the dialog instance, so the next
        			// showDialog(3) builds a fresh one.
        			if (trackInfoTask != null) {
        				trackInfoTask.cancel(true);
        				trackInfoTask = null;
        				gettingTrackInfoItem = null;
        				
        				removeDialog(3);
        			}
        		}
        	});
        	break;
    	default:
    		dialog = super.onCreateDialog(id);
    	}
    	
    	return dialog;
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
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio112562_activity_title);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the controls and list, restores saved dialog and menu state, and then chooses how
		// the playlist arrives: wait for a busy manager, request a load, or build it directly from
		// resources.
		super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio112562_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		
		if (stub != null) {
			// NO_ID leaves the inflated root with the id from its own layout instead of overriding
			// it.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			
			View inflated = stub.inflate();
			
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// Each transport button found is wired to this activity's onClick; a missing view is
		// simply skipped.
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

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		
		if (stationId == -1) {
			stationId = StationNames.getDefaultIndex(this);
		}

		boolean showingMetadata = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys here must match onSaveInstanceState exactly, including "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was in progress at save time makes showingMetadata true, which later
			// forces a playlist load with a maximum age of 0.
			if (gettingTrackInfoItem != null) {
				showingMetadata = true;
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
		}

		Intent intent = getIntent();
		
		// Extras are read only on a fresh start, so a rotation does not replay the requested
		// autoplay.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		pendingAutoPlay = false;
		
		// While the manager is already loading or expanding, no new request is sent. The
		// expandable flag is computed only on a fresh start, since a restore already carries it,
		// and the spinner is shown only for expansion.
		if (Radio112562_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio112562_track_types, R.array.Radio112562_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			if (Radio112562_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio112562_track_types, R.array.Radio112562_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// DAY_IN_MILLIS is 86,400,000 ms, so a saved playlist up to one day old is
				// accepted; an open or pending info dialog passes 0 instead.
				long maxAge = DateUtils.DAY_IN_MILLIS;
				
				if (showingTrackInfo || showingMetadata) {
					maxAge = 0;
				}

				loadPlaylist(maxAge);
			} else {
				// Non-expandable playlists are built here from four resource arrays, with
				// automatic expansion, repeat off and the current shuffle mode. No broadcast will
				// follow, so the view is refreshed at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio112562" + "/" + "radio_playlist_406541_432666_112562";
				expander = expander.addTracks(this, R.array.Radio112562_track_files, 
						R.array.Radio112562_track_titles, R.array.Radio112562_track_descriptions, R.array.Radio112562_track_types);
				expander.expandMode = ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        
        if (display != null) {
			displayRotation = display.getRotation();
        }
        
        // -1 tells applyToolbarColor to take the text color from the toolbar theme.
        applyToolbarColor(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);
        
        // The share item is either pinned as an action with its icon or removed from the menu
        // entirely.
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
        
		// The refresh item is kept only when needRefreshAction is set. A spinner requested before
		// this point is replayed now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

        return super.onCreateOptionsMenu(mi, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
        // Share text comes, in order, from the service's now-playing text (not the no_track
        // string) plus the remote uri, then from the playlist's current item, then from the
        // station name. For "Song" on a remote item at uri U the text is listening_to("Song") + "
        // " + U.
        case R.id.share:
        	String s = "";
        	
    		if (audioService != null && audioService.isActive()) {
            	String currentTitle = audioService.getNowPlayingText();
            	
    			if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
    				s = getString(R.string.listening_to, currentTitle);
    			}
    			
    			AudioItem currentItem = audioService.getCurrentItem();
    			
    			if (currentItem != null && currentItem.isRemote()) {
    				if (s.length() > 0) {
    					s += " ";
    				}
    				
    				s += currentItem.uri;
    			}
    		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
	    		AudioItem track = playlist.getCurrentItem();
	    		s = formatNowPlaying(track);
    		}
    		
        	if (s.length() == 0) {
        		s = getString(R.string.listening_to, StationNames.getName(this, stationId));
        	}
    		
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, s);
            startActivity(sendIntent);
			handled = true;
        	break;
		case R.id.refresh:
			// The list position is saved first, so restoreScrollPosition can return to it once the
			// expanded playlist is shown.
			saveListPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_off:
			// Repeat items count as handled only when a playlist exists. The shuffle items leave
			// handled false, so super also receives them.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null) {
		    	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}
	
	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
		// Each entry's item id is the track position, which onContextItemSelected reads back.
		// Group ids select the action: 6 info, 1 ringtone, 2 notification sound, 3 alarm, 4 share.
		// Ringtone also needs hasPhoneService.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (canSetRingtone) {
				if (hasPhoneService()) {
					contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}

			if (canSetNotificationSound) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (canSetAlarmSound) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (canShare) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
    	// The item id carries the track position set when the menu was built; -1 goes to super
    	// untouched.
    	int position = item.getItemId();
    	
    	if (position != -1) {
			String uri;

	        switch (item.getGroupId()) {
	        // Groups 1 to 3 need write-settings access first, then storage access. Example:
	        // ringtone with canWrite false goes requestWriteSettingsPermission(1, pos), then the
	        // settings screen, then onActivityResult(50), then handleStoragePermission(1, pos),
	        // and ends in setRingtone(pos, TYPE_RINGTONE).
	        case 1:
	        	if (canSetRingtone) {
	        		if (canWriteSettings()) {
		        		handleStoragePermission(1, position);
	        		} else {
		        		requestWriteSettingsPermission(1, position);
	        		}
	        	}
	        	break;
	        case 2:
	        	if (canSetNotificationSound) {
	        		if (canWriteSettings()) {
		        		handleStoragePermission(2, position);
	        		} else {
		        		requestWriteSettingsPermission(2, position);
	        		}
	        	}
	        	break;
	        case 3:
	        	if (canSetAlarmSound) {
	        		if (canWriteSettings()) {
		        		handleStoragePermission(3, position);
	        		} else {
		        		requestWriteSettingsPermission(3, position);
	        		}
	        	}
	        	break;
	        // Per-track sharing formats the chosen row, not the playing track, and toasts instead
	        // of sharing when the playlist or item is missing.
	        case 4:
	        	if (canShare) {
	            	Intent sendIntent = null;
	        		if (playlist != null) {
	    				AudioItem track = playlist.getItem(position);
                        String s;

						if (track != null) {
		            		s = formatNowPlaying(track);

		            		if (s.length() == 0) {
		                		s = getString(R.string.listening_to, StationNames.getName(this, stationId));
		                	}

		        	        sendIntent = new Intent(Intent.ACTION_SEND);
		        	        sendIntent.setType("text/plain");
		        	        sendIntent.putExtra(Intent.EXTRA_TEXT, s);
		            	} else {
		    				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		    			}
	        		} else {
	    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        		}
	        		
        			if (sendIntent != null) {
	        			startActivity(sendIntent);
        			}
	        	}
	        	break;
	        case 6:
	        	if (playlist != null) {
	        		AudioItem track = playlist.getItem(position);
	        		
	        		if (track != null) {
		        		// Storing the item before showDialog(3) matters because onPrepareDialog(3)
		        		// reads gettingTrackInfoItem to start the fetch.
		        		gettingTrackInfoItem = track;
		        		showDialog(3);
	        		}
	        	}
	        	
	        	break;
	        case 14:
	        case 15:
	    		playTrack(position);
	    		getAnalyticsEventName();
	    		getActivityTitleForAnalytics();
	    		break;
	        case 16:
	        	// Pause and stop act only when this row is the service's current track in the same
	        	// playlist; other rows are ignored.
	        	if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
	        		if (playlist.isCurrentIndex(position)) {
	        			audioService.playerType = 3;
	        			audioService.setAutoPlay(false);
				    	startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	        		}
	        	}
	        	break;
	        case 17:
	        	if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
	        		if (playlist.isCurrentIndex(position)) {
	        			audioService.playerType = 3;
	        			audioService.setAutoPlay(false);
				    	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	        		}
	        	}
	        	break;
	        case 12:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);

					// Missing, non-downloadable and live-stream tracks are skipped. Without a
					// bound cache service, the download is requested through a DOWNLOAD intent
					// with AUTOPLAY false.
					if ((track == null) || !track.isDownloadable() || track.type.isLiveStream()) {
						break;
					}

					if (audioCacheService == null) {
						String action = "com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD";
						Context context = getApplicationContext();
						Class<?> cls = AudioCacheService.class;

						uri = track.uri;

						Intent downloadIntent = new Intent(action, null, context, cls);

						downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", uri);
						downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
						startService(downloadIntent);
					} else {
						audioCacheService.downloadFile(track.uri);
					}
				}

				break;
	        case 11:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);

					if ((track == null) || !track.isDownloadable() || track.type.isLiveStream()) {
						break;
					}

					// Download then play: a play request is wrapped in a PendingIntent that is
					// handed to the cache service for later. It carries index, player type 3,
					// playlist id, manager prefix, title and a nested PendingIntent that reloads
					// "Radio112562_playlist.json".
					int playIntentId = IdGenerator.nextId();
					Playlist p = playlist;
					String title = track.title;

					Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);

					if (p != null) {
						playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", p.id);
					}

					playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio112562_PlaylistManager.getActionPrefix());

					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
					}

					Intent loadIntent = Radio112562_PlaylistManager.createLoadIntent(this, "Radio112562_playlist.json");
					// Each PendingIntent gets a fresh IdGenerator request code, so one does not
					// match and reuse another created earlier.
					PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
					playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

					PendingIntent pendingIntent = PendingIntent.getService(this, playIntentId, playIntent, 0);

					// If no PendingIntent can be created, the download is not started and a toast
					// explains the problem.
					if (pendingIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						break;
					}

					uri = track.uri;

					if (audioCacheService == null) {
						String action = "com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD";
						Context context = getApplicationContext();
						Class<?> cls = AudioCacheService.class;

						Intent downloadIntent = new Intent(action, null, context, cls);

						downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", uri);
						downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(downloadIntent);
					} else {
						audioCacheService.download(uri, false, true, pendingIntent);
					}

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}

	        	break;
	        case 18:
	        	// Resets the cached size of the track to 0. If it is the service's current track,
	        	// playback is stopped first; the list is refreshed only when something changed.
	        	boolean sync = false;

	        	if (audioService != null && playlist != null) {
	        		if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
	        			audioService.playerType = 3;
	        			audioService.setAutoPlay(false);
		        		audioService.stopPlayback();

		        		if (audioCacheService != null) {
		        			audioCacheService.setItemSize(playlist.getUri(position), 0);
		        		}

		        		sync = true;
	        		} else if (audioCacheService != null) {
	        			audioCacheService.setItemSize(playlist.getUri(position), 0);
	        			sync = true;
	        		}

					if (sync) {
			    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    		
			    		if (adapter != null) {
			    			adapter.notifyDataSetChanged();
			    		}
					}
	        	}

	        	break;
	        case 19:
	        	if (playlist != null) {
		    		AudioItem track = playlist.getItem(position);
		    		
		    		if (track != null) {
		    			// Deletion goes through a DELETE intent when the cache service is not
		    			// bound, and through a direct call otherwise.
		    			if (audioCacheService == null) {
		            		String action = "com.zalrabex.music90s.radio.AudioCache.action.DELETE";
		                	Context context = getApplicationContext();
		                	Class<?> cls = AudioCacheService.class;
		            		Intent cacheIntent = new Intent(action, null, context, cls);
		            		
		            		cacheIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", track.uri);
		            		startService(cacheIntent);
		    			} else {
		    				audioCacheService.deleteCachedFile(track.uri);
		    			}
		    		}
	        	}

	        	break;
	        case 13:
	        	// Cancelling needs the bound cache service; there is no intent fallback for this
	        	// group.
	        	if (playlist != null && audioCacheService != null) {
		    		AudioItem track = playlist.getItem(position);
		    		
		    		if (track != null) {
		    			audioCacheService.cancelDownload(track.uri);
		    		}
	        	}
	        	break;
	        default:
                return super.onContextItemSelected(item);
	        }
    	} else {
            return super.onContextItemSelected(item);
    	}

		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Saving on every pause keeps the stored list position current for restoreScrollPosition.
		saveListPosition();
        retainingInstance = false;
	}
	
	private void saveListPosition() {
		if (layoutManager != null) {
			// The first fully visible row is saved; -1 (no row fully visible, such as an empty
			// list) is stored as 0. The player state and current index go into the same
			// activity-private preferences, and commit writes synchronously.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if (position == -1) {
				position = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", position);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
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
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable playlists are rechecked on restart: EXPANDED expands again, SAVED
		// reloads with a one-day maximum age, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio112562_PlaylistManager.getStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);

    	// The pending item is written only when present, so a restore finds null and no fetch
    	// restarts.
    	if (gettingTrackInfoItem != null) {
    		outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
    	}
    	
    	outState.putString("LastBad7Html", lastBadHtml);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	
		// The scroll offset is read from the live view only while the dialog is open; otherwise
		// the key is absent and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);

			if (view != null) {
				trackInfoScrollY = view.getScrollY();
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    private boolean isNewBadHtml(String uri) {
    	return uri != null && !uri.equals(lastBadHtml);
    }

    private void expandPlaylist() {
		String action = "com.zalrabex.music90s.radio.Radio112562.PlaylistManager.action.EXPAND";
		Context context = getApplicationContext();
		Class<?> cls = Radio112562_PlaylistManager.class;

		Intent expandIntent = new Intent(action, null, context, cls);

		// The playlist built here has no tracks. It only fixes path, modes and owner, and is
		// handed to the manager through setCurrentPlaylist; the manager gets the track arrays as
		// resource ids and saves to "Radio112562_playlist.json" after expanding. The result
		// arrives as PLAYLIST_EXPANDED or ERROR.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio112562" + "/" + "radio_playlist_406541_432666_112562";
		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		Playlist p = expander.build();

		Radio112562_PlaylistManager.setCurrentPlaylist(p);
		expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112562_track_files);
		expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112562_track_titles);
		expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112562_track_descriptions);
		expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112562_track_types);
		expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio112562" + "_playlist.json");
		expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		showRefreshAction();
    }
    
    private void loadPlaylist(long maxAgeMillisecs) {
    	String action = "com.zalrabex.music90s.radio.Radio112562.PlaylistManager.action.LOAD";
    	Class<?> cls = Radio112562_PlaylistManager.class;

    	// The reply arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
    	// start an expansion.
    	Intent loadIntent = new Intent(action, null, this, cls);
    	loadIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio112562" + "_playlist.json");
    	loadIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    	startService(loadIntent);
    }

    private void savePlaylist() {
		String action = "com.zalrabex.music90s.radio.Radio112562.PlaylistManager.action.SAVE";
		Class<?> cls = Radio112562_PlaylistManager.class;

		// The intent carries only the file name; the playlist itself is handed over through
		// setCurrentPlaylist just before the service is started.
		Intent intent = new Intent(action, null, this, cls);
		
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio112562" + "_playlist.json");
		Radio112562_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }

    @Override
	public void onStart() {
		super.onStart();
		
		// Binds AudioService with the START action and player type 3, then registers the three
		// local receivers. BIND_AUTO_CREATE creates the service if it is not running.
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			String action = "com.zalrabex.music90s.radio.audio.action.START";
			Class<?> cls = AudioService.class;
			Intent audioIntent = new Intent(action, null, this, cls);
			
			audioIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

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
			IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.Radio112562.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.zalrabex.music90s.radio.Radio112562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.zalrabex.music90s.radio.Radio112562.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.zalrabex.music90s.radio.Radio112562.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.zalrabex.music90s.radio.Radio112562.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Syncing here updates title, time and buttons at once when the service is already
		// connected.
		syncPlaybackState();
    }

	@Override
    public void onStop() {
    	super.onStop();
    	
    	// An expandable playlist is saved on stop unless the manager is already saving or
    	// expanding; expansion saves on its own through SAVE_AFTER_EXPANDING.
    	if (playlistExpandable) {
    		if (!Radio112562_PlaylistManager.isSavingOrExpanding(this)) {
    			savePlaylist();
    		}
    	}
    	
    	if (cacheTask != null) {
    		cacheTask.cancel(true);
    		cacheTask = null;
    	}
    	
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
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

		// The title view is dropped so the next syncPlaybackState reads the now-playing text
		// again, and the progress chain is removed from the time view.
		trackTitleView = null;
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		seekBar = null;
		hideRefreshAction();
    }

	@Override
    protected void onUserLeaveHint() {
    }

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
		// -1 means no swatch color, so the controls keep their background and only the text and
		// icon colors are updated.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		
		applyToolbarColor(titleColor);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			Intent serviceIntent;

			if (id == R.id.play) {
				// Play pushes the local playlist into the service and starts it at the playlist's
				// current index, or 0 with no playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
					startService(intent);
					
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
			    	serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			    	startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
			    	serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			    	startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service while it plays this playlist. Otherwise they
				// only move the local current index and redraw the rows, without starting
				// playback.
				if (isPlaybackActive()) {
			    	serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
			    	startService(serviceIntent);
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
				if (isPlaybackActive()) {
			    	serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
			    	startService(serviceIntent);
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
		    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    		
		    		if (adapter != null) {
		    			adapter.notifyDataSetChanged();
		    		}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
	        } else if (id == R.id.indicator_shuffle) {
	        	ShuffleMode shuffleMode = getPlaylistMode(); 

	        	if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	        	} else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap moves to the next repeat mode: OFF to ONE_TRACK to ALL_TRACKS and back
				// to OFF, with a toast naming the new mode.
				switch (Playlist.repeatModeOf(playlist)) {
	        	case OFF:
	            	setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	        		break;
	        	case ONE_TRACK:
	            	setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	            	break;
	        	case ALL_TRACKS:
	            	setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
	            	break;
				}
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
			
			if (!"com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.zalrabex.music90s.radio.Radio112562.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean autoStart = false;
				
				// autoStart holds when the service has no playlist or plays one that isSameAs the
				// local list, so a service playing a different playlist is not switched over.
				if (audioService != null) {
					Playlist tmp = audioService.getPlaylist();
					
					if (tmp == null || tmp.isSameAs(playlist)) {
						autoStart = true;
					}
				}
				
				// A loaded playlist keeps the current repeat mode and gets the shuffle mode from
				// getPlaylistMode, whatever was stored with it.
				RepeatMode newRepeatMode = Playlist.repeatModeOf(playlist);
				
				ShuffleMode shuffleMode = getPlaylistMode();
				// With no playlist from the manager the broadcast changes nothing. The modes are
				// read before the field is replaced, so they come from the previous playlist.
				Playlist tmp = Radio112562_PlaylistManager.getCurrentPlaylist();
				
				if (tmp != null) {
					playlist = tmp;
					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service's current position and state are adopted before the view
					// refresh, so the list shows the playing row. Saving right after writes the
					// playlist back with the adopted modes.
					syncPlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					
					if (autoStart) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// After the swap the UI is synced again, and a paused service starts the time
					// display blinking.
					syncPlaybackState();
			        
			        if (Radio112562.this.audioService != null && Radio112562.this.isPlaybackActive()) {
			            PlaybackState state = Radio112562.this.audioService.getState();
			            if (state == PlaybackState.Paused) {
			                if (Radio112562.this.blinker != null) {
			                    Radio112562.this.blinker.start();
			                }
			            }
			        }
				}
			} else if ("com.zalrabex.music90s.radio.Radio112562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.zalrabex.music90s.radio.Radio112562.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like PLAYLIST_LOADED but without saving, since expansion saves on its
				// own; the spinner is hidden even when no playlist arrived.
				boolean autoStart = false;
				
				if (audioService != null) {
					Playlist tmp = audioService.getPlaylist();
					
					if (tmp == null || tmp.isSameAs(playlist)) {
						autoStart = true;
					}
				}
				
				RepeatMode newRepeatMode = Playlist.repeatModeOf(playlist);
				

				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist tmp = Radio112562_PlaylistManager.getCurrentPlaylist();
				
				if (tmp != null) {
					playlist = tmp;
					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistView();
					
					if (autoStart) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			} else if ("com.zalrabex.music90s.radio.Radio112562.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.zalrabex.music90s.radio.Radio112562.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
				
				if (statusName != null) {
					// Only ERROR_EXPANDING gets a reaction. valueOf throws
					// IllegalArgumentException for a name that is not a PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					}
				}
			}
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the local playlist is the one the service plays, so
			// another playlist's playback never changes this screen.
			if (!isPlaybackActive()) {
				return;
			}

			RecyclerView.Adapter adapter;
			
			if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
				intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState name for valueOf to succeed.
				PlaybackState state = PlaybackState.valueOf(stateName);
				
				switch (state) {
				// Preparing shows the service's now-playing text, shows the pause button, stops
				// blinking and resets the time to 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);
					
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					
					setCurrentTimeText("0:00");
					break;
				case Playing:
					// Playing runs syncPlaybackState, which restarts the one-second progress
					// chain.
					syncPlaybackState();
					updatePlayPauseButtons(true);
					
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					
					break;
				case Paused:
					updatePlayPauseButtons(false);
					
					if (blinker != null) {
						blinker.start();
					}
					
					break;
				// The seek bar is looked up again because onStop nulls it. The title is cleared
				// unless it already shows the no_track string.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					
					break;
				}
				
				// Every state change redraws the rows, so the per-row playing indicators follow
				// the service.
				adapter = recyclerView.getAdapter();
		    		
		    	if (adapter != null) {
		   			adapter.notifyDataSetChanged();
		    	}
			} else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes the no_track string. Otherwise, while the service is stopped
				// and the title is not already no_track, the title is blanked instead; the new
				// text is shown only while not stopped.
				String value = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
				
				if (value == null || value.length() == 0) {
					value = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						value = "";
					}
				}
				
				setTrackTitle(value);
			} else if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)) {
				// NOP
			} else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
				String value = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");

				if (value != null) {
					setTrackTitle(value);
				}
			}
		}
	}
	
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
    	/**
    	 * Background pass that reconciles each playlist item's cache record with the files on disk
    	 * and with the service's playback. It returns whether any record changed, so onPostExecute
    	 * can redraw the list.
    	 */
    	Radio112562 host;
    	
    	@Override
    	protected Object doInBackground(Object[] data) {
    		boolean changed = false;
    		
        	if (host.playlist != null && host.audioCacheService != null) {
        		// Both values are read once per pass, so every item in this pass is judged under
        		// the same network state.
        		boolean hasWifi = NetworkState.isConnected();
        		boolean hasNetwork = NetworkState.isDownloadAllowed();

        		if (host.audioService != null) {
	        		// The service's current item counts only when the service plays this playlist;
	        		// otherwise AudioItem.empty() stands in, and no item is treated as current.
	        		boolean inSync = host.playlist.isSameAs(host.audioService.getPlaylist());
	    			AudioItem currentItem;
	    			
	    			if (inSync) {
		    			currentItem = host.audioService.getCurrentItem();
	    			} else {
	    				currentItem = AudioItem.empty();
	    			}
	    			
	    			String uri;
	    			int count = host.playlist.size();
	    			AudioItem item;
	    			
	    			for (int i = 0; i < count; i++) {
	    				if (isCancelled()) {
	    					break;
	    				}
	    				
	    				item = host.playlist.getItem(i);

	    				if (item == null) {
	    					continue;
	    				}

						uri = item.uri;

	    				boolean isCurrent = item.isSameAs(currentItem);
	    				
	    				if (host.audioCacheService.hasItem(uri)) {
		    				CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);
		    				
		    				// A flagged item loses its flag unless NetworkState.isConnected()
		    				// holds and its file exists. A DOWNLOADED item without a flag is
		    				// flagged when both hold, and is otherwise reset to NONE.
		    				if (cacheItem.cached) {
		    					// if should be cached but is not cached, then unpin
		    					if (!(hasWifi && host.cachedFileExists(cacheItem.fileName))) {
		    						host.audioCacheService.setItemFlag(uri, false);
		    						changed = true;
		    					}
		    				} else if (cacheItem.state == CacheState.DOWNLOADED) {
		    					if (hasWifi && host.cachedFileExists(cacheItem.fileName)) {
		    						host.audioCacheService.setItemFlag(uri, true);
		    					} else {
		    						host.audioCacheService.setItemStatus(uri, CacheState.NONE);
		    					}
		    					
		    					changed = true;
		    				}

		    				CacheState itemState = cacheItem.state;

		    				// QUEUED items start downloading when downloads are allowed, if
		    				// downloadable and not live. Items marked PLAYING or STREAMING that
		    				// are not the current service item become STOPPED.
		    				if (hasNetwork && itemState == CacheState.QUEUED) {
		        				if (item.isDownloadable() && !item.type.isLiveStream()) {
		        					host.audioCacheService.downloadFile(item.uri);
		        				}
		    				} else if ((itemState == CacheState.PLAYING || itemState == CacheState.STREAMING) && (!inSync || !isCurrent)) {
	        					host.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
	        					changed = true;
							}
	    				}

	    				// The current item is marked STREAMING or PLAYING while playing, and
	    				// PAUSED while paused; a stopped current item keeps its record.
	    				if (inSync && isCurrent) {
		    				if (host.audioService.isPlaying()) {
		    					if (host.audioService.isStreaming()) {
		    						host.audioCacheService.setItemStatus(uri, CacheState.STREAMING);
		    					} else {
		    						host.audioCacheService.setItemStatus(uri, CacheState.PLAYING);
		    					}

		    					changed = true;
		    				} else if (host.audioService.isPaused()) {
		    					host.audioCacheService.setItemStatus(uri, CacheState.PAUSED);
		    					changed = true;
		    				}
	    				}
	    			}
        		} else {
	        		// Without a bound audio service only the flag and DOWNLOADED rules apply;
	        		// items without a cache record, or already consistent, are skipped with
	        		// continue.
	        		String uri;
	    			int count = host.playlist.size();
	    			AudioItem item;
	    			
	    			for (int i = 0; i < count; i++) {
	    				if (isCancelled()) {
	    					break;
	    				}
	    				
	    				item = host.playlist.getItem(i);
	    				
	    				if (item == null) {
	    					continue;
	    				}
	    				
						uri = item.uri;
	    				
	    				if (!host.audioCacheService.hasItem(uri)) {
	    					continue;
	    				}
	    				
	    				CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);
	    				
	    				if (cacheItem.cached) {
	    					// if should be cached but is not cached, then unpin
	    					if (hasWifi && host.cachedFileExists(cacheItem.fileName)) {
	    						continue;
	    					}

							host.audioCacheService.setItemFlag(uri, false);
	    				} else {
	    					if (cacheItem.state != CacheState.DOWNLOADED) {
	    						continue;
	    					}

	    					if (hasWifi && host.cachedFileExists(cacheItem.fileName)) {
	    						host.audioCacheService.setItemFlag(uri, true);
	    					} else {
	    						host.audioCacheService.setItemStatus(uri, CacheState.NONE);
	    					}
	    				}

	    				changed = true;
	    			}
        		}
        	} else if (host.playlist != null) {
        		AudioCacheService service = host.audioCacheService;
        	}
        	
    		return changed;
    	}
    	
    	@Override
    	protected void onPostExecute(Object result) {
    		// The list is redrawn only when the pass changed something and was not cancelled.
    		boolean changed = ((Boolean)result).booleanValue();
    		
    		if (!isCancelled() && changed) {
	    		if (host.recyclerView != null) {
	    			RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
	    			
	    			if (adapter != null) {
	    				adapter.notifyDataSetChanged();
	    			}
	    		}
    		}
    	}
    	
    	@Override
    	protected void onCancelled() {
	   	}
	}
	
    private void playTrack(int trackIndex) {
		if (playlist != null) {
			// The index is set on the local playlist first, and the item is then read from the
			// adapter; with no adapter or item nothing is sent to the service.
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(trackIndex);
		}

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // The title view is dropped so the next syncPlaybackState reads the new
                // now-playing text.
                trackTitleView = null;

                // When not bound yet, the same play intent is used to bind, so the service both
                // starts and connects. onServiceConnected then performs the sync.
                if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					syncPlaybackState();
				}
			}
		}
    }

    @Override
    public final void onTrackClick(int trackIndex) {
    	// Negative indexes, such as a header or an unset position, are ignored.
    	if (trackIndex < 0) {
    		return;
    	}

        playTrack(trackIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

	private static boolean isExternalStorageMounted() {
		boolean ready = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		
		return ready;
	}

	private void handleStoragePermission(int type, int position) {
		// The type and position are stored first, so the rationale dialog and
		// onRequestPermissionsResult can finish the request later.
		pendingType = type;
		pendingIndex = position;
		
		if (ContextCompat.checkSelfPermission(Radio112562.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Radio112562.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request), 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The permission request code is the pending type (1, 2 or 3),
									// which onRequestPermissionsResult maps back to a ringtone
									// type.
									ActivityCompat.requestPermissions(Radio112562.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									// user doesn't want to give permission 
									pendingType = -1;
									pendingIndex = -1;
									break;
								default:
									pendingType = -1;
									pendingIndex = -1;
									break;
								}
							}
						}, 
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// user doesn't want to give permission 
								pendingType = -1;
								pendingIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(Radio112562.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			// With storage permission already granted, the sound is set at once and the pending
			// values are reset.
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

			pendingType = -1;
			pendingIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty grantResults array, which happens when the request is interrupted, is treated
		// as a denial. The pending values are reset on every path.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		
		pendingType = -1;
		pendingIndex = -1;
	}
	
	private void setRingtone(int position, int type) {
		// Checks, in order: storage mounted, playlist present, valid index, not a live stream, and
		// telephony for the ringtone type. The work then goes to SetRingtoneService with the item,
		// the folder and the type.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				
				if (item != null) {
					if (item.type.isLiveStream()) {
			    		Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						
						return;
					}

					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
			    		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					
					intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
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

	private void refreshPlaylistView() {
		if (recyclerView != null) {
	    	// The adapter is created once and re-pointed afterwards. The scroll position is
	    	// restored before any autoplay starts.
	    	if (recyclerView.getAdapter() == null) {
	    		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio112562));
	    	} else {
	    		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	    		
	    		if (adapter != null) {
	    			adapter.setPlaylist(playlist);
	    		}
	    	}

			restoreScrollPosition();

			// Autoplay needs both a playlist and the service. When neither autoPlayTrack nor
			// pendingAutoPlay is set, the method returns early and pendingAutoPlay is left alone.
			if (playlist != null && audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
					
					// Autoplay starts only while the service is stopped, or paused on a
					// different playlist, so a track already playing is not restarted.
					if (audioService.isStopped()
							|| (audioService.isPaused() && !sameAsService)) {
						playTrack(autoPlayTrack);
					}
					
					autoPlayTrack = -1;
				} else if (pendingAutoPlay) {
					boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
					
					if (audioService.isStopped()
							|| (audioService.isPaused() && !sameAsService)) {
						playTrack(0);
					}
				} else {
					return;
				}
				
				pendingAutoPlay = false;
			}
		}
	}

	private SharedPreferences getAudioPreferences() {
		// Named preferences shared under one file hold PLAYLIST_MODE and REPEAT_MODE. They are
		// kept apart from the activity-private getPreferences used for the list position.
		return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * With no override set, the mode comes from the playlist, else from the service, else
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleModeOverride = null;
		Playlist.ShuffleMode shuffleMode = shuffleModeOverride;
		
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		// The mode is applied to the local playlist and to the service's playlist, which can be
		// the same object, then persisted synchronously. A toast appears only for a non-empty
		// message.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		
		Playlist tmp = null;
		
		if (audioService != null) {
    		tmp = audioService.getPlaylist();
		}
		
		if (tmp != null) {
			tmp.shuffleMode = mode;
		}

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor de = prefs.edit();
            if (de != null) {
                String modeName = mode.name();
                de.putString("PLAYLIST_MODE", modeName);
                de.commit();
            }
        }

	    if (message != null && message.length() > 0) {
			showToast(message);
	    }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service is told through setRepeatMode and the local playlist field is set directly;
		// the mode name is then persisted under REPEAT_MODE.
		if (audioService != null) {
	        audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor de = prefs.edit();
			if (de != null) {
				String modeName = mode.name();
				de.putString("REPEAT_MODE", modeName);
				de.commit();
			}
		}

	    if (message != null && message.length() > 0) {
			showToast(message);
	    }
    }

    private String getRingtoneTypeName(int type) {
		int resId;
		
    	// Only the three RingtoneManager type constants are accepted; any other value throws
    	// IllegalArgumentException.
    	switch (type) {
    	case RingtoneManager.TYPE_NOTIFICATION:
    		resId = R.string.notification_sound;
    		break;
    	case RingtoneManager.TYPE_ALARM:
    		resId = R.string.alarm_sound;
    		break;
    	case RingtoneManager.TYPE_RINGTONE:
    		resId = R.string.ringtone;
    		break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
    	}
    	
    	return getString(resId);
    }

    private static String getAnalyticsEventName() {
    	// "Radio".toLowerCase() gives "radio", so the result is "radio_event".
    	return "Radio".toLowerCase() + "_event";
    }

    /**
     * Shows a toast and reuses a single toast instance.
     */
    private void showToast(String message) {
    	// setText on the existing toast replaces its message, so quick taps do not queue a row of
    	// toasts.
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

	private void applyToolbarColor(int titleColor) {
		// -1 means no title color was supplied, and the toolbar theme's text color is used. If the
		// theme resource id is 0, textColor keeps its previous value.
		if (titleColor == -1) {
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				titleColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
				textColor = titleColor;
			}
		} else {
			textColor = titleColor;
		}
		
		secondaryColor = textColor;
		
		int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), textColor);
		}

		// The play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
		// replaces its color with textColor.
		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView trackInfo = (TextView)findViewById(R.id.track_title);
		if (trackInfo != null) {
			trackInfo.setTextColor(textColor);
		}
		
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(textColor);
		}
		
		ImageView stopIcon = (ImageView)findViewById(R.id.stop);
		if (stopIcon != null) {
			stopIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		
		if (prefs != null) {
			// Reads the row saved by saveListPosition; with nothing saved the list starts at row
			// 0.
			int listIndex = prefs.getInt("listIndex", 0);
			
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	private boolean canWriteSettings() {
		// Before Android M the write-settings permission is granted at install time, so true is
		// returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(Radio112562.this);
		}

		return true;
	}
	
	private void requestWriteSettingsPermission(int type, int position) {
		pendingType = type;
		pendingIndex = position;
		
		showConfirmDialog(
				getString(R.string.write_settings_permission_request), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Opens the system write-settings screen for this package with request
							// code 50; onActivityResult resumes the pending action after the user
							// returns.
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							// user doesn't want to grant permission
							pendingType = -1;
							pendingIndex = -1;
							break;
						default:
							pendingType = -1;
							pendingIndex = -1;
							break;
						}
					}
				}, 
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// user doesn't want to grant permission
						pendingType = -1;
						pendingIndex = -1;
					}
				});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				// The action resumes only if access was granted and both pending values are still
				// set; a denial resets them.
				if (pendingType != -1 && pendingIndex != -1) {
					handleStoragePermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private boolean hasPhoneService() {
		TelephonyManager m = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		
		// A null TelephonyManager counts as having phone service, so only a confirmed
		// PHONE_TYPE_NONE hides or blocks the ringtone option.
		return m == null || m.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	private void showRefreshAction() {
		// With no menu item yet, the request is stored in startProgressWhenReady, and
		// onCreateOptionsMenu shows the spinner later.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	private void hideRefreshAction() {
		// The deferred request is cleared even when there is no menu item, so a later menu
		// creation does not show a stale spinner.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		startProgressWhenReady = false;
	}
	
	private boolean isPlaybackActive() {
		// True only when the service exists and its playlist isSameAs the local one. Most UI
		// updates check this first.
		return audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}
	
    private void setCurrentTimeText(String text) {
		// The view is looked up lazily, since its layout comes from an inflated stub.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
    }

    private void setTrackTitle(String title) {
		// statusText is stored even when no view is found, so it is saved in the bundle and shown
		// again after re-creation.
		this.statusText = title;

		if (trackTitleView == null) {
        	trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
	        trackTitleView.setText(title);
		}
    }

    private void syncPlaybackState() {
        if (audioService != null && isPlaybackActive()) {
        	if (audioService.isActive()) {
        		// The title is reloaded only when the title view was dropped, as playTrack and
        		// onStop do. Before a new progress chain is posted, any pending one is removed, so
        		// only one chain runs.
        		if (trackTitleView == null) {
                	setTrackTitle(audioService.getNowPlayingText());
        		}

				int position = audioService.getPosition();

				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
				setCurrentTimeText("0:00");
            }
            
            updatePlayPauseButtons(audioService.isPlaying());
    	}
    }

    // Adopts the service playlist's position and state into the newly loaded playlist
    private void syncPlaylist(Playlist newPlaylist) {
    	// Both callers assign `playlist` before calling, so here `playlist` and newPlaylist are
    	// the same object. Index adoption runs only when the service playlist does not match it
    	// but isSameAs holds; with neither, the method returns without touching the service.
    	if (audioService != null && newPlaylist != null) {
    		Playlist current = audioService.getPlaylist();

    		if (current != null) {
    			Playlist.prepare();

    			if (!current.matches(playlist)) {
    				if (!current.isSameAs(newPlaylist)) {
    					return;
    				}

    				int index = current.getCurrentIndex();

    				// The service playlist's own index is trusted only if it points at the
    				// service's current item. Otherwise the item is searched in the new playlist,
    				// first by item and then by uri, and a result that is still -1 leaves the
    				// index unchanged.
    				if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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

    				if (newPlaylist.isValidIndex(index)) {
    					newPlaylist.setCurrentIndex(index);
    				}
    			}

    			// The service's playback state is copied into the new playlist, which then
    			// replaces the service's playlist.
    			newPlaylist.playerState = audioService.getState();
    		}

    		audioService.setPlaylist(newPlaylist);
    		audioService.playerType = 3;
    	}
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
    	// Task fields are cleared at once, while the dialog work is posted to the handler so it
    	// runs on the UI thread even when called from a task callback.
    	trackInfoTask = null;
    	gettingTrackInfoItem = null;

    	if (handler != null) {
    		handler.post(new Runnable() {
    			@Override
    			public void run() {
    				// The progress dialog is removed before dialog 2 is shown, and the scroll
    				// offset is reset so new info opens at the top.
    				removeDialog(3);
    				fillTrackInfo(item, result);
    				trackInfoScrollY = 0;
    				showingTrackInfo = true;
    				showDialog(2);
    				isNewBadHtml(item.uri);
    			}
    		});
    	}
    }

    /**
     * Package-level entry points that let code outside this class reach showTrackInfo and the
     * track-info fields, which are otherwise private or instance-only.
     */
    static void showLiveTrackInfo(Radio112562 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio112562 radio) {
        radio.trackInfoTask = null;
    }

    static void clearPendingTrackInfoItem(Radio112562 radio) {
        radio.gettingTrackInfoItem = null;
    }

    static void resetTrackInfoScroll(Radio112562 radio) {
        radio.trackInfoScrollY = 0;
    }

    private void fillTrackInfo(AudioItem item, TrackInfo2 result) {
    	String shoutcast;

    	// TrackInfo2.empty() is compared by reference. Status 0 shows offline, and any other
    	// status shows online.
    	if (result != null && result != TrackInfo2.empty()) {
    		String newline = System.getProperty("line.separator");
    		// Example: item title "Station" and song title "Hit" give "Station", two line
    		// separators, then "Hit". An empty song title leaves just "Station".
    		trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + newline + newline + result.getSongTitle() : item.title;
    		shoutcast = new StringBuilder()
    				.append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
    				.append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(newline)
    				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(newline)
    				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(newline)
    				.append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
    	} else {
    		trackInfoTitle = item.title;
    		shoutcast = "";
    	}

    	// Artist, album and year are always cleared here, so those sections are hidden in the
    	// dialog; the description comes from the playlist item.
    	trackInfoShoutcast = shoutcast;
    	trackInfoArtist = "";
    	trackInfoAlbum = "";
    	trackInfoYear = "";
    	trackInfoDescription = item.description;
    }

    private boolean cachedFileExists(String fileName) {
    	// A cached file exists only with a bound cache service, a non-empty name and a file at the
    	// service's path for that name.
    	return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

	private String formatNowPlaying(AudioItem item) {
		String s = "";
		
		if (item != null) {
			String title = item.title;
			
			// Without a title the uri is used alone. With a title, album, artist and year are
			// added in brackets in that order. Example: "Song", album "A", no artist, year "1995"
			// gives "Song (A, 1995)". Remote items get " " plus the uri appended.
			if (title == null || title.length() <= 0) {
				title = item.uri;
				
				if (title != null && title.length() > 0) {
					s = item.uri;
				}
			} else {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					s = title  + " (";
					
					if (hasAlbum) {
						s += album;
						
						if (hasArtist) {
							s += ", " + artist;
						}
						
						if (hasYear) {
							s += ", " + year;
						}
					} else if (hasArtist) {
						s += artist;
						
						if (hasYear) {
							s += ", " + year;
						}
					} else if (hasYear) {
						s += year;
					}
					
					s += ")";
				} else {
					s = title;
				}
				
				if (item.isRemote()) {
					if (s.length() > 0) {
						s += " ";
					}
					
					s += item.uri;
				}
			}
		}
	
		// Every result is wrapped in listening_to, including an empty string.
		s = getString(R.string.listening_to, s);
		
		return s;
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only when playing and the local playlist is the service's; in every other
		// case play is shown, so the two buttons never appear together.
		boolean isPlaying = playing && isPlaybackActive();
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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
	 * Both buttons use the same listener, which tells them apart by its which argument; back or an
	 * outside tap goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, confirmListener)
        .setNegativeButton(android.R.string.cancel, confirmListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
	}
}
