/*
 * A background service that loads, saves and expands playlists one request at a time and reports
 * each outcome through local broadcasts. LOAD, SAVE and EXPAND intents are queued to
 * onHandleIntent on a worker thread. CANCEL is handled in onStartCommand on the main thread, which
 * sets a volatile flag, cancels the current loader or expander and stops the service. Each step
 * records a PlaylistStatus in a field and in private SharedPreferences, so readStatus and the
 * isLoading, isExpanding and isBusy helpers can query it from other components. A successful load
 * or expand replaces the static current playlist, and a SAVE writes whatever that field holds.
 */
package com.mivorio.app400450.sixty.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1594225026_353784debe_PlaylistManager extends IntentService {

	public final static String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225026_353784debe.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225026_353784debe.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225026_353784debe.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225026_353784debe.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_ACTION_ERROR = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225026_353784debe.PlaylistManager.broadcast.ERROR";
	public final static String ACTION_LOAD = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225026_353784debe.PlaylistManager.action.LOAD";
	public final static String ACTION_SAVE = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225026_353784debe.PlaylistManager.action.SAVE";
	public final static String ACTION_EXPAND = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225026_353784debe.PlaylistManager.action.EXPAND";
	public final static String ACTION_CANCEL = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225026_353784debe.PlaylistManager.action.CANCEL";
	public final static String EXTRA_FILENAME = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_FILES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_STATUS = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS";
	public final static String EXTRA_PLAYLIST_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Returns the prefix shared by the action and broadcast strings above; the EXTRA_ keys do not
	 * start with it.
	 */
	public static String getKeyPrefix() {
		return "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225026_353784debe.PlaylistManager.";
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so a saved playlist of any age
	 * is accepted; without this extra the default is one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1594225026_353784debe_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// The current playlist is kept in a static field. Clients can get a
	// reference from getCurrentPlaylist().
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; it always matches the last value setStatus stored.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so after one CANCEL every later load or expand handled by this
	 * instance also ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Shared by load and save: savePlaylist replaces it with a loader wrapping the playlist being
	 * written, so a cancel during a save reaches that loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	public Shoutcastradio_1594225026_353784debe_PlaylistManager() {
		super("Shoutcastradio_1594225026_353784debe_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is running, the loader is left alone so that onDestroy does not interrupt a
		// write; the expander is cancelled in every state.
		if (status != PlaylistStatus.SAVING) {
			// Cancel the loader by setting its state directly.
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default is 86,400,000 ms, one day, used only when the intent carries no max-age
				// extra.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any of three cancel sources overrides the status loadPlaylist set, so a
					// playlist that did load is not broadcast as loaded, although AudioService has
					// already been given it.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							broadcastSuccess(filename, playlist);
						} else {
							// Reached when nothing was cancelled and no playlist came back; the
							// status is then NOT_FOUND, STALE or ERROR_LOADING, and receivers tell
							// these apart through EXTRA_STATUS.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Writes the static playlist, which is the last one loaded, expanded or set
				// through setCurrentPlaylist; if none exists, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				expandPlaylist(intent);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// Cancel the loader by setting its state directly.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL intents are still passed on to the queue, where onHandleIntent ignores them.
		return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}

	/**
	 * Returns the playlist only when loading succeeded and it is fresh enough; otherwise returns
	 * null with the reason left in the status.
	 */
	private Playlist loadPlaylist(final String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading so that a slow read does not add to the age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					// Cancelled or failed: no playlist is returned.
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before the
					// start time, age exceeds maxAge and the result is STALE; a timestamp later
					// than the start time gives a negative age, which also counts as stale.
					long age = (currentTimeMillis - loader.timestamp);
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Hand the loaded playlist to the AudioService.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Builds a new playlist from the current one's id, title and details plus tracks from four
	 * string-array resources named in the intent, and saves it afterwards if asked.
	 */
	private void expandPlaylist(Intent intent) {
		boolean success = false;
		// An expand works on the current playlist.
		Playlist extraced = currentPlaylist;
		// The original playlist id is kept for the broadcasts sent afterwards,
		// whatever status results.
		String oldPlaylistId = null;
		String filename = null;
		boolean saveAfterExpanding = false;
		Playlist playlist = null;

		if (extraced == null) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}

		if (extraced != null) {
			oldPlaylistId = extraced.id;
			// Each resource id defaults to 0 when its extra is missing.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs a non-empty filename and the boolean extra set to true; a null filename
			// passes this test but is then refused by savePlaylist, which reports ERROR_SAVING.
			saveAfterExpanding = !("".equals(filename));
			saveAfterExpanding = saveAfterExpanding
					&& (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) == true);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, extraced.id);
			} else {
				if (extraced != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The new playlist keeps the current playlist's id, title, description,
						// author, image URL and album; its tracks come from the four string
						// arrays, read as parallel lists.
						expander = new Playlist.PlaylistExpander(extraced.id,
								extraced.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							expander.description = extraced.description;
							expander.author = extraced.author;
							expander.imageUrl = extraced.imageUrl;
							expander.album = extraced.album;
							playlist = expander
									.addTracks(files, titles, descriptions,
											trackTypes).build();
						}
					}
				}
			}
		}
		// The expander may have been cancelled from onStartCommand while tracks were being added,
		// so this check runs after building and wins over a built playlist.
		if (expander != null && expander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, oldPlaylistId);
		} else {
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(extraced);
				if (playlist != null) {
					broadcastExpanded(playlist);
				}
				success = true;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldPlaylistId);
			}
		}
		// The save runs only after the EXPANDED broadcast, so listeners see EXPANDED first and
		// then SAVED or an error.
		if (success && saveAfterExpanding) {
			savePlaylist(playlist, filename);
		}
	}

	/**
	 * Every failure path, whether a null playlist, a null or empty filename or an IOException,
	 * ends in ERROR_SAVING and an error broadcast carrying the filename when it is not null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					success = true;
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	/**
	 * The static playlist changes only here and in broadcastExpanded, so a failed or cancelled
	 * load leaves the previous playlist in place.
	 */
	private void broadcastSuccess(final String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Store playlist in the static field for clients.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Store playlist in the static field for clients.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The status is read when the broadcast is sent, so callers must call setStatus first; the
	 * filename and id extras are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225026_353784debe.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = this.getSharedPreferences("com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225026_353784debe.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the stored status is in place once setStatus
				// returns.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// True while the stored status is EXPANDING.
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Counts EXPANDING as loading as well, so it also returns true during an expand.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	// True while the stored status is SAVING or EXPANDING.
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

}
