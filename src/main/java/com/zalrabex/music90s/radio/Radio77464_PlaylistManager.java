/*
 * Runs playlist loading, expansion and saving one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Every status change is stored in a
 * volatile field and also written to a private SharedPreferences file, so the static status
 * queries read the stored value rather than a running instance. The last loaded or expanded
 * playlist lives in a static field, which EXPAND and SAVE read, so a LOAD or setCurrentPlaylist
 * call must come first. Cancel intents are caught in onStartCommand on the main thread, which sets
 * flags that the worker checks.
 */
package com.zalrabex.music90s.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio77464_PlaylistManager extends IntentService {

	// Members
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and read or cancel
	 * these while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so the playlist outlives each service instance for as long as the process lives;
	 * EXPAND and SAVE both start from it.
	 */
	private static Playlist currentPlaylist = null;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared in this class; it is checked after a load and
	 * before an expansion starts.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * This file holds a single key, "STATUS", whose value is a PlaylistStatus name.
	 */
	private static final String SHARED_PREFERENCES_FILE = "com.zalrabex.music90s.radio.Radio77464.PlaylistManager";
	private static final String ACTION_PREFIX = "com.zalrabex.music90s.radio.Radio77464.PlaylistManager.";
	// Extras use a different prefix than actions
	private static final String EXTRA_PREFIX = "com.zalrabex.music90s.radio.PlaylistManager.";
	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";	
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";	
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	// Constructors
	public Radio77464_PlaylistManager() {
		super("Radio77464_PlaylistManager");
	}

	// Getters	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		
		SharedPreferences preferences = ctx.getSharedPreferences(SHARED_PREFERENCES_FILE, MODE_PRIVATE);

		return ((preferences != null) && (preferences.contains("STATUS")) ?
				PlaylistStatus.valueOf(preferences.getString("STATUS",
						PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Setters
	private void setStatus(final PlaylistStatus status) {
		// The field feeds broadcast extras, and the stored copy feeds the static queries used by
		// other components.
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// Status queries
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING)); 
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING)); 
	}
	
	// Private methods
	private void broadcastError(final String playlistFileName,
			final String playlistName) {
		Intent intent = new Intent();

		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Sends whatever status was last set, so callers must set the error status before calling
		// this.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (playlistFileName != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFileName);
		}
		if (playlistName != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistName);
		}

		broadcastManager.sendBroadcast(intent);		
	}	
	
	private Playlist loadPlaylist(final String filename,
			long maxAgeInMilliSecs) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long start = System.currentTimeMillis(); 
			
				loader.load(this, filename);
		
				// On cancel the status is left unchanged and null is returned, so the caller
				// decides what to report. A loader error sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured from the loader's timestamp to the moment loading began; for
					// example, with the one-day default of 86,400,000 ms, a timestamp two hours
					// old gives 7,200,000 and counts as FRESH, while a timestamp later than start
					// gives a negative age and counts as STALE.
					long age = start - loader.timestamp;
					
					// A max age of zero or less turns the age check off.
					if ((maxAgeInMilliSecs <= 0) || ((age >= 0) && (age <= maxAgeInMilliSecs))) {
		
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
		
						// AudioService is notified here, before onHandleIntent sends the
						// PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			 
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
		
	private void savePlaylist(Playlist playlist, final String filename) {
		
		// A null playlist, or a null or empty filename, fails at once; the error broadcast has no
		// playlist id.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			// This replaces the shared loader field; onDestroy does not cancel it while status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
		
	private void broadcastSaved(final String filename) {
		
		Intent intent = new Intent();
		
		intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}
		
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_FILE, MODE_PRIVATE);
		
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
		
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is stored before the next step
				// runs on the worker thread.
				editor.commit();
			}
		}
	}	

	// Overridden methods	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a load or expansion still running or pending
		// is marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
	
			if ((ACTION_PREFIX + "action.LOAD").equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);	
				// Defaults to one day (1000 * 60 * 60 * 24 = 86,400,000 ms) when the extra is
				// absent.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation wins over a result, so a playlist read before the cancel is
					// dropped and CANCELLED_LOADING replaces FRESH.
					if (cancelled || ((loader != null) && loader.isCancelled()) ||
							((expander != null) && expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (playlist != null) {

						if (playlist != null) {
							final Intent successIntent = new Intent();
							
							successIntent.setAction(ACTION_PREFIX +
									"broadcast.PLAYLIST_LOADED");
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before the broadcast so receivers that send EXPAND or SAVE
							// find it.
							currentPlaylist = playlist;
							
							successIntent.putExtra(EXTRA_FILENAME, filename);
							successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(successIntent);
						}
					} else {
						final Intent errorIntent = new Intent();

						errorIntent.setAction(ACTION_PREFIX +
								"broadcast.PLAYLIST_NOT_LOADED");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Carries the status set by loadPlaylist, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell these apart.
						errorIntent.putExtra(EXTRA_STATUS, status.name());
						errorIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(errorIntent);					
					}
				}
			} else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				boolean saveAfterExpanding = false;		
			
				Playlist playlist = null;
				Resources res = null;
				int trackFiles = 0;
				int trackTitles = 0;
				int trackDescriptions = 0;
				int trackTypes = 0;
				String [] trackFileNames = null;				
				String [] trackTitleStrings = null; 
				String [] trackDescStrings = null; 
				String [] trackTypeStrings = null; 				
				// A local copy keeps the source fixed even if setCurrentPlaylist runs during
				// expansion.
				final Playlist sourcePlaylist = currentPlaylist;

				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {

					final String playlistName = sourcePlaylist.id;
				
					// All four resource IDs must be supplied, since getStringArray throws
					// Resources.NotFoundException for ID 0.
					trackFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					trackTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					trackDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);											
					// Saving needs both the flag and a non-empty filename; a null filename passes
					// this test but savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = 
							(!"".equals(filename) && intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false));									
			
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						res = getResources();

						if (res != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
								trackFileNames = res.getStringArray(trackFiles);
								trackTitleStrings = res.getStringArray(trackTitles);
								trackDescStrings = res.getStringArray(trackDescriptions);
								trackTypeStrings = res.getStringArray(trackTypes);
								expander.description = sourcePlaylist.description;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.author = sourcePlaylist.author;
								expander.link = sourcePlaylist.link;
								playlist = expander.addTracks(trackFileNames,
										trackTitleStrings, trackDescStrings, trackTypeStrings).build();
							}
						}
					}
					
					// Catches a cancel that arrived while addTracks or build was running.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistName);				
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							final Intent successIntent = new Intent();
							
							successIntent.setAction(ACTION_PREFIX +
									"broadcast.PLAYLIST_EXPANDED");
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The expanded playlist becomes the source for later SAVE and EXPAND
							// intents.
							currentPlaylist = playlist;
							
							successIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);

							broadcastManager.sendBroadcast(successIntent);
						}
							
						// Status then moves from EXPANDED to SAVING, and then to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistName);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
			
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect at once instead of waiting behind queued work; the super call still queues it,
		// and onHandleIntent ignores it.
		if ((intent != null) && ACTION_PREFIX.concat("action.CANCEL").equals(
					intent.getAction())) {
			
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}			
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}	
	
	// Static methods
	static Intent createLoadIntent(final Context ctx, final String playlistFileName) {

		Intent intent = new Intent(ACTION_PREFIX.concat("action.LOAD"), null,
				ctx, Radio77464_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		// Zero turns off the age check in loadPlaylist, so loads started from this intent accept
		// any stored playlist, however old.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

		return intent;
	}
}
