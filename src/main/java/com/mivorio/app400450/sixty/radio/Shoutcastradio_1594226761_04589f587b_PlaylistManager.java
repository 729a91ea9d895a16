/*
 * Loads, expands and saves playlists on the IntentService worker thread. Each stage is recorded as
 * a PlaylistStatus, both in a volatile field and in private SharedPreferences, so other components
 * can poll it through readStatus and the isExpanding, isLoading and isSaving helpers.
 * onHandleIntent dispatches on the action: LOAD goes through loadPlaylist, EXPAND builds a new
 * playlist from four string-array resources around the static current playlist, and SAVE writes
 * the current playlist through savePlaylist. Outcomes are reported through LocalBroadcastManager
 * broadcasts and, for loads and expansions, to AudioService. EXPAND and SAVE read the static
 * current playlist, which a successful load or expansion, or a call to setCurrentPlaylist, must
 * have set first.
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

public class Shoutcastradio_1594226761_04589f587b_PlaylistManager extends IntentService {
	// Static properties
	private static Playlist currentPlaylist = null;

	/**
	 * Used for actions and broadcast names only; getPrefix exposes it to callers outside the
	 * class.
	 */
	private static final String PREFIX = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226761_04589f587b.PlaylistManager.";

	// Extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.mivorio.app400450.sixty.radio.PlaylistManager.";

	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

	private static final String ACTION_SAVE = PREFIX + "action.SAVE";

	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/**
	 * Name of the private preferences file that holds the last status under PREF_STATUS.
	 */
	private static final String PREFS_NAME = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226761_04589f587b.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	public static String getPrefix() {

		return PREFIX;
	}

	// Instance properties
	private volatile boolean cancelRequested;

	/**
	 * Volatile because onStartCommand and onDestroy read it and cancel it on the main thread while
	 * the worker thread assigns it.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Reused for both loading and saving, so it holds whichever I/O task ran most recently.
	 */
	private volatile Playlist.PlaylistLoader ioTask;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Mirrors the persisted status; broadcastError and the not-loaded broadcast copy its name into
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Constructor
	public Shoutcastradio_1594226761_04589f587b_PlaylistManager() {
		super("Shoutcastradio_1594226761_04589f587b_PlaylistManager");
	}

	// Methods

	static Intent buildLoadIntent(Context context, String sourceFilename) {
		// A max age of 0 turns off the staleness check in loadPlaylist, because that check
		// requires maxAgeMillis greater than 0.
		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1594226761_04589f587b_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, sourceFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, the file is missing or an I/O
	 * error occurs. A cancelled load leaves the status as it was; the others set one here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		ioTask = new Playlist.PlaylistLoader();

		if (ioTask != null) {
			try {

				// Taken before the load, so the file's age is measured from when the request
				// began, not from when reading finished.
				long now = System.currentTimeMillis();

				ioTask.load(this, filename);
				if (ioTask.isCancelled())
					;
				else if (ioTask.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				else {
					// For example, with maxAgeMillis 86400000 and a file written 90000000 ms
					// earlier, the age exceeds the limit and the status becomes STALE; a negative
					// age, meaning a timestamp in the future, is also treated as stale.
					long fileAgeMillis = now - ioTask.timestamp;
					if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = ioTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Hand the loaded playlist to AudioService
                        AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// Not an error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. The stored string comes only from
	 * setStatus via name(), so valueOf maps it back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxWrapper.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusName = prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist newPl) {
		currentPlaylist = newPl;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise a new
	 * loader wrapping the playlist does the write, and the outcome is broadcast as saved or as an
	 * error carrying the filename.
	 */
	private void savePlaylist(Playlist newPlaylist, String destinationFilename) {
		if (newPlaylist == null || destinationFilename == null || "".equals(destinationFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(destinationFilename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			ioTask = new Playlist.PlaylistLoader(newPlaylist);
			if (ioTask != null) {
				try {
					ioTask.save(this, destinationFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(destinationFilename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(destinationFilename, null);
				}
			}
		}
    }

	/**
	 * commit writes synchronously, so a readStatus call made after setStatus returns sees the new
	 * value.
	 */
	private void saveStatus(String status) {
		SharedPreferences prefs = this.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status);
				editor.commit();
			}
		}
	}

	/**
	 * Every status change goes through here, keeping the field and the stored preference in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(status.name());
	}

	/**
	 * Carries the current status name, so receivers can tell cancellation, staleness and failure
	 * apart; the filename and playlist id are attached only when non-null.
	 */
	private void broadcastError(String filename, String currPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (currPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, currPlaylistId);
		}
        broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status, not the field, so it works from any context without a reference
	 * to the service.
	 */
	static boolean isExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		// EXPANDING also counts as saving, because an expansion may end by saving its result.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// Lifecycle methods
	@Override
	public void onCreate() {
		super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is marked cancelled only when no save is in progress, so a save is left to
		// finish. A running or pending expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (ioTask != null && (ioTask.isRunning() || ioTask.isPending())) {
				// Ask the running task to cancel
				ioTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
				// Load given playlist
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; buildLoadIntent always sets it to
				// 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist pl = loadPlaylist(filename, maxAgeMillis);
					// A cancel from onStartCommand leaves the status at LOADING inside
					// loadPlaylist, so it is turned into CANCELLED_LOADING here before the error
					// broadcast.
					if (cancelRequested
							|| (ioTask != null && ioTask.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (pl == null) {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
					} else {
						// Pass object to UI
						if (pl != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The current playlist is set before the broadcast, so receivers
							// calling getCurrentPlaylist get the new playlist.
							setCurrentPlaylist(pl);
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcastManager.sendBroadcast(loadedIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String currPlaylistId = null;
				Playlist pl = getCurrentPlaylist();
				if (pl != null) {
					currPlaylistId = pl.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String extIntentFilename = intent
							.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. When saving is requested it reaches
					// savePlaylist, which sets ERROR_SAVING after the expansion broadcast has been
					// sent.
					final boolean saveAfterExpanding = !"".equals(extIntentFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
					} else if (pl != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander starts from the current playlist's id and title, and
							// the four arrays then supply its tracks.
							expander = new Playlist.PlaylistExpander(pl.id, pl.title);
							if (null != expander) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								expander.author = pl.author;
								expander.imageUrl = pl.imageUrl;
								expander.description = pl.description;
								expander.album = pl.album;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after build, so a cancel that arrives during addTracks discards the
					// expanded result and reports CANCELLED_EXPANDING.
					if (null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Pass the master playlist to AudioService
                        AudioService.onPlaylistExpanded(pl);

						// Pass expanded playlist to UI
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// As with loading, the static playlist is replaced before the
							// broadcast goes out.
							setCurrentPlaylist(expandedPlaylist);
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
						}
						// If requested to save new Playlist after expansion, pass it to savePlaylist() which
						// will broadcast appropriate statuses and actions
						if (saveAfterExpanding) {
							// savePlaylist replaces the EXPANDED status with SAVING and then SAVED
							// or ERROR_SAVING.
							savePlaylist(expandedPlaylist, extIntentFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currPlaylistId);
					}
				} else {
					// Reached when no current playlist exists; the error broadcast then carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; if none is set, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist saveMe = getCurrentPlaylist();
				String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(saveMe, saveFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, which lets CANCEL reach a task the
		// worker thread is still running. stopSelf then leads to onDestroy, which cancels again.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (ioTask != null) {
					// Ask the running task to cancel
					ioTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass queues every intent, including CANCEL, for onHandleIntent, which takes no
		// further action on CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
