/*
 * Runs load, expand, save and cancel requests for a playlist on the IntentService worker thread
 * and reports each outcome through app-local broadcasts. Each status change is kept in a volatile
 * field and written to shared preferences, so static helpers in other components can ask what the
 * service is doing. A loaded or expanded playlist is held in a static field that the expand and
 * save requests read, so one of those needs a prior load or setCurrentPlaylist call to have
 * anything to work on. Cancel requests are acted on in onStartCommand on the main thread, so they
 * can stop an in-flight loader or expander while onHandleIntent is still blocked.
 */
package com.mivorio.app400450.sixty.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

// This is a service that loads, expands and saves a playlist in the background
public class Shoutcastradio_1594232582_d3c3499c86_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232582_d3c3499c86.PlaylistManager.action.LOAD";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// called by external classes to create the necessary intent to load the playlist
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1594232582_d3c3499c86_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip its freshness check, so a load started from this
		// intent accepts the file whatever its timestamp; the one-day default in onHandleIntent
		// applies only when the extra is absent.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	private static final String ACTION_EXPAND = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232582_d3c3499c86.PlaylistManager.action.EXPAND";
	/**
	 * These extras carry ids of string-array resources that the expand branch reads; an id left
	 * out arrives as 0.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * The expand branch ignores this flag when the filename extra is the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Saves the static current playlist to the file named in EXTRA_FILENAME.
	 */
	private static final String ACTION_SAVE = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232582_d3c3499c86.PlaylistManager.action.SAVE";
	
	/**
	 * Handled in onStartCommand; onHandleIntent does nothing for it.
	 */
	private static final String ACTION_CANCEL = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232582_d3c3499c86.PlaylistManager.action.CANCEL";

	private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232582_d3c3499c86.PlaylistManager";
	/**
	 * The stored value is the enum name of the latest status, which readStatus turns back into a
	 * PlaylistStatus.
	 */
	private static final String PREF_STATUS = "STATUS";

	// Broadcast reporting the result of the loading task
	private static final String PLAYLIST_LOADED_BROADCAST_ACTION = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232582_d3c3499c86.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * The not-loaded and error broadcasts put the status name in EXTRA_STATUS, so receivers can
	 * tell cases such as STALE, NOT_FOUND or CANCELLED_LOADING apart.
	 */
	private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232582_d3c3499c86.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ERROR_BROADCAST_ACTION = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232582_d3c3499c86.PlaylistManager.broadcast.ERROR";
	private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232582_d3c3499c86.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST_ACTION = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232582_d3c3499c86.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_STATUS = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.PLAYLIST_ID";
	// object used to broadcast the end result of the loading operation
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	/**
	 * Replaced by each load and each save; volatile because onStartCommand and onDestroy run on
	 * the main thread and change its state while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;

	// for expanding
	private volatile Playlist.PlaylistExpander expander;

	// the current playlist read 
	private static Playlist currentPlaylist;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a cancel request and never cleared in this class, so after a cancel, any later
	 * load or expand handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Updates the field and the preferences together, so readStatus in other components sees every
	 * transition.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet; a stored string that is not an enum name makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String status = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(status);
			}
		}
		return result;
	}
	
	/**
	 * commit writes synchronously, so the preference is stored before the next step of the request
	 * runs.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
		    SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
		    	editor.putString(key, status.name());
		    	editor.commit();
		    }
		}
	}
	
	public static String getPrefsName() {return PLAYLIST_MANAGER_PREFS_NAME + ".";}
	
	public Shoutcastradio_1594232582_d3c3499c86_PlaylistManager() {
		super("Shoutcastradio_1594232582_d3c3499c86_PlaylistManager");
	}


	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast method sends through this instance, so nothing can be broadcast before
		// onCreate.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader field holds the copy made for saving, so only a real load is
		// marked cancelled here; an expander is cancelled in any state.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // operation cancelled
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel(); // operation cancelled
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day is used only when the extra is missing; createLoadIntent always supplies
				// 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						DateUtils.DAY_IN_MILLIS);

				final Playlist playlist;
				// A null or empty filename never reaches the loader and ends with ERROR_LOADING.
				if ((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation is checked before the result, so a playlist loaded just before a
				// cancel is not made current and no loaded broadcast is sent.
				if (cancelled || 
						((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					broadcastPlaylistLoaded(playlist, filename);
				} else {
					broadcastPlaylistNotLoaded(filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlistToExpand = 
					currentPlaylist;

				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// The id is captured here so that the error broadcasts after the build still name
				// the playlist.
				final String playlistId = playlistToExpand.id;
				
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so with the flag set, savePlaylist is still
				// called and then reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist expandedPlaylist = null;
				
				// A cancel that arrived before this request skips the build; expander keeps any
				// earlier value, so the check after the build can report a second cancellation.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
				} else if (playlistToExpand != null) {
					Resources resources = getResources();
					if (resources != null) {
						
						// The expander takes its id and title from the source playlist, then its
						// metadata below, and its tracks from the four resource arrays.
						expander = new Playlist.PlaylistExpander(playlistToExpand.id,
								playlistToExpand.title);
						
						if (expander != null) {
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							String[] files = resources.getStringArray(filesResId);
							
							expander.description = playlistToExpand.description;
							expander.author = playlistToExpand.author;
							expander.imageUrl = playlistToExpand.imageUrl;
							expander.album = playlistToExpand.album;
							
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
								.build();
						}
					}
				}
				// A cancel during the build wins even when build returned a playlist, so a
				// cancelled expansion is never made current or saved.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					// The audio service is given the source playlist, not the newly built one.
					setStatus(PlaylistStatus.EXPANDED);
							
					// inform the audio service so that it can refresh the track info
					AudioService.onPlaylistExpanded(playlistToExpand);
					
					// Broadcasting makes the expanded playlist current before any save, and the
					// save is handed that same object.
					broadcastPlaylistExpanded(expandedPlaylist);
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlistToSave = 
					currentPlaylist;
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// savePlaylist reports ERROR_SAVING itself when no playlist is current or the
				// filename is null or empty.
				savePlaylist(playlistToSave, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// we don't need to do anything here as onStartCommand
				//   handles cancellations because we wish to
				//   stop the service even while we are blocking inside
				//   onHandleIntent
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches a running load or expand at once instead of waiting its turn.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // operation cancelled
				}
				if (expander != null) {
					expander.cancel(); // operation cancelled
				}
				// Stopping the service triggers onDestroy, which repeats the cancellation for
				// anything still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	
	/**
	 * Returns null when the load is cancelled, stale, missing or fails; the status
	 * records which case occurred. Example: start 10000 and timestamp 4000 give delta 6000, which
	 * loads with a max age of 6000 or more. A negative delta (a timestamp after start) is stale
	 * unless the max age is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		// Stored in the field so that a cancel or onDestroy can mark it cancelled while load
		// blocks.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				// A failed load records ERROR_LOADING; a cancelled one leaves LOADING, which
				// onHandleIntent then turns into CANCELLED_LOADING.
				if (loader.isCancelled() || loader.isFailed()) { // cancelled or failed
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				long delta = start - loader.timestamp;
				// Because && binds tighter than ||, this reads as maxAge <= 0 or (0 <= delta <=
				// maxAge); with maxAge 0, any timestamp is accepted.
				if ((maxAgeMillisecs <= 0L) || // zero value implies read it even if out of date 
						(delta >= 0L) && // 0 is okay
						(delta <= maxAgeMillisecs)) {
					Playlist newPlaylist = loader.getPlaylist(this); 
					// The audio service is told before the result returns, so it hears about a
					// playlist that onHandleIntent may still discard as cancelled.
					setStatus(PlaylistStatus.FRESH);
					
					// inform the audio service so that it can refresh the track info
					AudioService.onPlaylistLoaded(newPlaylist);
					result = newPlaylist;
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent localIntent = new Intent();
			localIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// The playlist is made current before sending, so receivers that call
			// getCurrentPlaylist see the new one.
			setCurrentPlaylist(playlist);
			localIntent.putExtra(EXTRA_FILENAME, filename);
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			// Broadcasts the Intent to receivers in this app.
			broadcaster.sendBroadcast(localIntent);
		}
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// no need to put a set current playlist method here
		localIntent.putExtra(EXTRA_STATUS, status.name());
		// The filename is sent even when null; only broadcastError drops null extras.
		localIntent.putExtra(EXTRA_FILENAME, filename);

		// Broadcasts the Intent to receivers in this app.
		broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * Used for every failure and cancellation; receivers read the cause from EXTRA_STATUS, and the
	 * filename or id is present only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(ERROR_BROADCAST_ACTION);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(localIntent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent localIntent = new Intent();
			localIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);

			setCurrentPlaylist(playlist);

			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			// Broadcasts the Intent to receivers in this app.
			broadcaster.sendBroadcast(localIntent);
		}
	}
	
	private void savePlaylist(Playlist playlistToSave, final String filename) {
		// Invalid arguments and an IOException both fall through to the single ERROR_SAVING path
		// at the end.
		if ((playlistToSave != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// copy playlist to be saved as playlistToSave may be the same as
			// the current playlist
			// which can have its properties modified
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// The return skips the error path below only after a save that did not throw.
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		localIntent.putExtra(EXTRA_FILENAME, filename);

		// Broadcasts the Intent to receivers in this app.
		broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * These helpers read the stored status, so other components can check it without binding to
	 * the service; they see only the last status recorded.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return  ((status == PlaylistStatus.EXPANDING));
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return  ((status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return  ((status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING));
	}
}
