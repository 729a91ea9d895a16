/*
 * Runs playlist work on a background worker thread: it loads a playlist file, expands the current
 * playlist with tracks from string-array resources, and saves a playlist to a file. Each outcome
 * is reported by local broadcast, and the status is also stored in shared preferences so other
 * components can poll it. onHandleIntent picks the step from the intent's action. The static
 * loadedPlaylist is the state shared between steps: a successful load or expand replaces it, and
 * save and expand read it, so both need an earlier load. Cancellation goes through onStartCommand,
 * which sets volatile flags that the worker thread checks after each step.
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

public class Shoutcastradio_1594228573_1253380f7e_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228573_1253380f7e.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228573_1253380f7e.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228573_1253380f7e.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228573_1253380f7e.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228573_1253380f7e.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228573_1253380f7e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228573_1253380f7e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228573_1253380f7e.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228573_1253380f7e.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Name of the preferences file that holds the status under STATUS_KEY, so the static getStatus
	 * can read it from any context without a service instance.
	 */
	public static final String STATUS_SHARED_PREF = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228573_1253380f7e.PlaylistManager";
	public static final String PACKAGE_PREFIX = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228573_1253380f7e.PlaylistManager.";
	public static final String EXTRA_FILENAME = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * When this extra is absent, the load step uses one day (86400000 ms = 24 × 60 × 60 × 1000); a
	 * value of 0 or less turns off the staleness check.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onStartCommand and
	 * onDestroy read it on the main thread; it mirrors the last value written to preferences.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Only ever set to true (by ACTION_CANCEL), so every later load or expand handled by this
	 * instance is treated as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader during a load and the saver during a save, because savePlaylist replaces
	 * it; onDestroy relies on status to tell the two apart.
	 */
	private volatile Playlist.PlaylistLoader playlistTask;
	private volatile Playlist.PlaylistExpander expandTask;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance and is shared with the static accessors
	 * below.
	 */
	private static Playlist loadedPlaylist;
	
	public Shoutcastradio_1594228573_1253380f7e_PlaylistManager() {
		super("Shoutcastradio_1594228573_1253380f7e_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Passes a max age of 0, so the cached copy is never judged stale and its timestamp is
	 * ignored.
	 */
	static Intent createLoadIntent(Context c, String m3uFilename) {
		Intent intent = new Intent(ACTION_LOAD, null,
                c, Shoutcastradio_1594228573_1253380f7e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, m3uFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}
	
	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is not interrupted: the loader is cancelled only when status is not
		// SAVING.
		if (status != PlaylistStatus.SAVING && 
				playlistTask != null && (playlistTask.isRunning() || playlistTask.isPending())) {
			playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String f = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename skips loading and reports ERROR_LOADING with whatever
				// filename was given.
				if (f != null && !"".equals(f)) {
					Playlist p = loadPlaylist(f, maxAgeMillis);
					
					// Checked after loading returns, because onStartCommand may have set any of
					// these flags meanwhile; a cancelled run reports CANCELLED_LOADING even when p
					// is non-null, and p is then not stored in loadedPlaylist.
					if (!this.cancelled && 
							(playlistTask == null || !playlistTask.isCancelled()) && 
							(expandTask == null || !expandTask.isCancelled())) {
						if (p != null) {
							broadcastPlaylistLoaded(f, p);
						}
						else {
							// Status here is whatever loadPlaylist left: STALE, NOT_FOUND,
							// or ERROR_LOADING (also when the loader stopped without an
							// exception).
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, f);					
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else {					
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(f, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(f, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands whatever playlist an earlier load or expand left; with none, it reports
				// ERROR_EXPANDING with no playlist id.
				Playlist sourcePlaylist = Shoutcastradio_1594228573_1253380f7e_PlaylistManager.loadedPlaylist;
				if (sourcePlaylist != null) {
					String expandedPlaylistId = sourcePlaylist.id;
					// All four resource ids must be supplied; a missing one stays 0, which is not
					// a valid resource id for getStringArray.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String mergedFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is requested only when the flag is set and the filename is not empty;
					// a null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveMergedPlaylist = 
							(!"".equals(mergedFilename) &&
								intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist mergedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);						
					}
					else if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Start expanding the playlist
							expandTask = new Playlist.PlaylistExpander(
									sourcePlaylist.id, 
									sourcePlaylist.title);
							if (expandTask != null) {
								// The four arrays are passed together to addTracks; id and title
								// go to the constructor and the other metadata is copied, so the
								// merged playlist keeps the source's details.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expandTask.description = sourcePlaylist.description;
								expandTask.imageUrl = sourcePlaylist.imageUrl;
								expandTask.author = sourcePlaylist.author;
								expandTask.album = sourcePlaylist.album;
								mergedPlaylist = expandTask.addTracks(files, titles, descriptions, trackTypes)
										.build();						
							}
						}
					}
					// The expander's own cancel state is checked first, so a cancel that arrives
					// during addTracks reports CANCELLED_EXPANDING even if build returned a
					// playlist.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
					else if (mergedPlaylist != null) {
						// Order matters: the audio service is told about the source playlist, then
						// loadedPlaylist becomes the merged one and is broadcast, and the optional
						// save runs last, so the final status becomes SAVED or ERROR_SAVING
						// instead of EXPANDED.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(sourcePlaylist);
						
						if (mergedPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Shoutcastradio_1594228573_1253380f7e_PlaylistManager.loadedPlaylist = mergedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, mergedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						if (saveMergedPlaylist) {
							savePlaylist(mergedPlaylist, mergedFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets the status again; it is set here first so that observers see
				// SAVING even before the argument checks run.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Shoutcastradio_1594228573_1253380f7e_PlaylistManager.loadedPlaylist, 
						intent.getStringExtra(EXTRA_FILENAME)); 
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int i, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				// Stop the task in progress
				if (playlistTask != null) {
					playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				// Accept no more intents and shutdown
				stopSelf();
			}
		}
		return super.onStartCommand(intent, i, startId);
	}

	/**
	 * Returns the playlist only when it loaded and is fresh enough; otherwise it returns null and
	 * leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		this.playlistTask = new Playlist.PlaylistLoader();
		if (this.playlistTask != null) {
			try {
				// The time is taken before load, so load time does not count toward age. Example:
				// with maxAgeMillis 86400000 and a timestamp 25 hours old, ageMillis is 90000000,
				// so the status is STALE. A negative age (a timestamp in the future) also counts
				// as stale.
				long now = System.currentTimeMillis();
				playlistTask.load(this, filename);
				if (!playlistTask.isCancelled() && !playlistTask.isFailed()) {
					long ageMillis = now - playlistTask.timestamp;
					// If maxAgeMillis <= 0, never 'flush cache'
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						loadedPlaylist = playlistTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);		
					}
				}
				else if (playlistTask.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Shoutcastradio_1594228573_1253380f7e_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status was ever written; a stored name that matches no enum constant
	 * would make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences p = context.getSharedPreferences(STATUS_SHARED_PREF, Context.MODE_PRIVATE);
		if (p != null && p.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(
					p.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * These helpers read the stored status, not the instance field, so they work from any
	 * component without a reference to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Updates the field, which broadcastError reads, and the stored copy, which the static readers
	 * use; commit writes synchronously, so a reader sees the new status once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences p = getSharedPreferences(STATUS_SHARED_PREF, Context.MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString(key, status.name());
				e.commit();
			}
		}
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
	 * playlist is wrapped in a new loader that replaces playlistTask, so the SAVING status keeps
	 * onDestroy from cancelling it.
	 */
	private void savePlaylist(Playlist loadedPlaylist, String filename) {
		if (loadedPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			this.playlistTask = new Playlist.PlaylistLoader(loadedPlaylist);
			if (this.playlistTask != null) {
				try {
					playlistTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * loadedPlaylist is stored before the broadcast is sent, so a receiver that calls
	 * getLoadedPlaylist finds the new playlist.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist p) {
		if (p != null) {
			final Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			Shoutcastradio_1594228573_1253380f7e_PlaylistManager.loadedPlaylist = p;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Puts the current status field in the broadcast, so every caller must call setStatus first;
	 * each call site does so. The filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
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
}
