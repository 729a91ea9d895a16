/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * to local broadcast receivers. Progress is kept in two places: the volatile status field for this
 * instance, and a SharedPreferences entry that the static getStatus and is... helpers read without
 * a service instance. The static currentPlaylist carries data between requests: a load sets it, an
 * expand reads it and replaces it with the result, and a save writes it out. Cancel requests are
 * handled in onStartCommand on the main thread, which flags the in-flight loader or expander that
 * the worker thread then checks.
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

public class Shoutcastradio_1594226030_706753c92f_PlaylistManager extends IntentService {

	/**
	 * The action strings select the branch in onHandleIntent; ACTION_CANCEL is acted on in
	 * onStartCommand instead.
	 */
	private static final String ACTION_LOAD = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226030_706753c92f.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226030_706753c92f.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226030_706753c92f.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226030_706753c92f.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries status.name() in error and not-loaded broadcasts so that receivers can tell failure
	 * causes apart.
	 */
	protected static final String EXTRA_STATUS = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226030_706753c92f.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226030_706753c92f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226030_706753c92f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226030_706753c92f.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226030_706753c92f.PlaylistManager.broadcast.ERROR";

	/**
	 * Name of the SharedPreferences file whose "STATUS" key is written by saveStatus and read by
	 * the static getStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226030_706753c92f.PlaylistManager";

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives a single service instance; nothing here clears it, so it stays set
	 * after the service stops.
	 */
	static private Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Kept in fields, not locals, so that onStartCommand and onDestroy on the main thread can
	 * reach the running loader or expander and cancel it.
	 */
	volatile private Playlist.PlaylistLoader loader;
	volatile private Playlist.PlaylistExpander expander;
	/**
	 * Nothing in the class sets this back to false, so after a cancel every later request handled
	 * by this instance is treated as cancelled.
	 */
	volatile private boolean cancelled;

	/**
	 * Creates the service. Invoked by the Android Framework.
	 */
	public Shoutcastradio_1594226030_706753c92f_PlaylistManager() {
		super("Shoutcastradio_1594226030_706753c92f_PlaylistManager");
	}
	
	/**
	 * Creates an intent that starts this service to load a playlist in the background, without a maximum age.
	 * 
	 * @param context
	 *            The context.
	 * @param filename
	 *            The file to load the playlist from.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1594226030_706753c92f_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A zero age makes loadPlaylist skip the staleness check, because that check only applies
		// when maxAgeMillisecs > 0.
		long maxAge = 0 * 24 * 60 * 60 * 1000; // 0 turns off the age check
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
		return i;
	}

	/**
	 * Returns null when the load is cancelled, failed, stale, missing or unreadable; the status
	 * written here tells these apart. A cancelled loader leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		PlaylistStatus newStatus;
		long currentTime;
		// Assigned to the field before load starts so that a cancel request arriving meanwhile can
		// flag this loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try
			{
				// The clock is read before loading, so time spent reading the file does not add to
				// the age.
				currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled loader matches neither branch, so the status stays at LOADING and
				// null is returned.
				if (!loader.isCancelled() && !loader.isFailed()) {
					// For example, with a timestamp of 1000, currentTime 5000 and maxAge 3000, age
					// is 4000 > 3000, giving STALE. A negative age (a timestamp in the future) is
					// also STALE.
					long age = (currentTime - loader.timestamp); // age in milliseconds
					if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before onHandleIntent broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			catch (FileNotFoundException e)
			{
				// This handler must stay ahead of the IOException handler because
				// FileNotFoundException is a subclass of IOException.
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}
		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper client) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = client.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus constant name.
				result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}
	
	public static String getKeyPrefix()
	{
		return "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594226030_706753c92f.PlaylistManager" + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;		
	}

	/**
	 * A null playlist, a null or empty filename, and an IOException all end at ERROR_SAVING plus
	 * an error broadcast; only a successful save returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The field is replaced with a loader wrapping the playlist. onDestroy does not cancel
			// the loader while the status is SAVING, so the write can finish.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, which is acceptable because every caller runs on the
		// worker thread.
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		
		Intent bcast = new Intent();
		bcast.setAction(BROADCAST_PLAYLIST_SAVED);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_FILENAME, filename);		
		broadcastManager.sendBroadcast(bcast);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistID) {
		
		Intent bcast = new Intent();
		bcast.setAction(BROADCAST_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent, so callers must call setStatus before broadcastError.
		bcast.putExtra(EXTRA_STATUS, status.name());	
		if (filename != null)
			bcast.putExtra(EXTRA_FILENAME, filename);	
		if (playlistID != null)
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);		
		broadcastManager.sendBroadcast(bcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper client) {
		return (getStatus(client) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper client) {
		PlaylistStatus status = getStatus(client);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper client) {
		PlaylistStatus status = getStatus(client);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left alone; a pending or running expander is cancelled in
		// any state.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Invoked on the worker thread for each request sent to the service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the filename is checked, so an empty filename briefly
				// shows LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default (86,400,000 ms) applies only when the extra is absent;
				// createLoadIntent always puts 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // default: 24 hours
				if (filename == null || "".equals(filename)) // no filename specified
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge); // blocks the current thread
					// Cancellation is checked before the result, so a cancelled request reports
					// CANCELLED_LOADING even if a playlist was returned.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) // the operation was cancelled
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if(playlist != null) {
							
							// send out the broadcast
							Intent bcast = new Intent();
							bcast.setAction(BROADCAST_PLAYLIST_LOADED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is updated before sending, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							bcast.putExtra(EXTRA_FILENAME, filename);
							bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(bcast);
						}
					} else {
						// broadcast that the playlist was not loaded
						Intent bcast = new Intent();
						bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						// This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						bcast.putExtra(EXTRA_STATUS, status.name());
						bcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The expansion works on the current playlist; if no playlist has been loaded, the
				// outer else reports ERROR_EXPANDING with no ID.
				Playlist srcPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (srcPlaylist != null) {
					String srcPlaylistID = srcPlaylist.id;
					// These default to 0, which is not a valid resource ID, so res.getStringArray
					// would throw; callers must supply all four array IDs.
					int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test, since "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.id);
					} else if (srcPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
							if (expander != null) {
								expander.author = srcPlaylist.author;
								expander.imageUrl = srcPlaylist.imageUrl;
								expander.album = srcPlaylist.album;
								expander.description = srcPlaylist.description;
								
								// The expander is stored in the field before this blocking call so
								// that a cancel request can interrupt it.
								expandedPlaylist = // blocks current thread
										expander.addTracks(res.getStringArray(files), res.getStringArray(titles), res.getStringArray(descriptions), res
												.getStringArray(trackTypes)).build();
							}
						}
					}

					// A cancelled expander takes precedence over any playlist that build()
					// returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylistID);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the source playlist, not the expanded one.
						AudioService.onPlaylistExpanded(srcPlaylist);
						
						if (expandedPlaylist != null) {
							
							// send out the broadcast
							Intent bcast = new Intent();
							bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast and before any
							// save, so the save writes the expanded playlist.
							currentPlaylist = expandedPlaylist;
							bcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(bcast);
						}

						// When saving follows, the status moves from EXPANDED through SAVING to
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else // expandedPlaylist == null
					// playlist could not be expanded
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, srcPlaylistID);
					}
				} else // srcPlaylist == null
				// there was no playlist to expand
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE writes whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}	
}
