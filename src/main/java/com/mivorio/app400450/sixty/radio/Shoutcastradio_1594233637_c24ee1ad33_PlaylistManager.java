/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, reports each
 * outcome through LocalBroadcastManager broadcasts and persists a PlaylistStatus in private
 * SharedPreferences so other components can poll it through readStatus and the is* helpers. A load
 * reads a file through a PlaylistLoader and may reject it by age; an expand builds a larger
 * playlist from string-array resources on top of the static current playlist and may then save it;
 * a save writes the current playlist. Cancel intents are handled in onStartCommand, which flags
 * the active loader or expander, and the worker checks those flags after its work.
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

/**
 * IntentService runs onHandleIntent for one intent at a time on a worker thread, while
 * onStartCommand and onDestroy run on the main thread. That split is why the fields shared between
 * them are volatile.
 */
public class Shoutcastradio_1594233637_c24ee1ad33_PlaylistManager extends IntentService {
	/**
	 * Intents are dispatched by exact equals on these action strings; createLoadIntent is the only
	 * builder in this class, and it uses ACTION_LOAD.
	 */
	private static final String ACTION_LOAD = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233637_c24ee1ad33.PlaylistManager.action.LOAD";
	private static final String EXTRA_FILENAME = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233637_c24ee1ad33.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233637_c24ee1ad33.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_EXPAND = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233637_c24ee1ad33.PlaylistManager.action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233637_c24ee1ad33.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * The error broadcast always carries EXTRA_STATUS with the PlaylistStatus name, plus
	 * EXTRA_FILENAME or EXTRA_PLAYLIST_ID when they are known.
	 */
	private static final String BROADCAST_ERROR = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233637_c24ee1ad33.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_STATUS = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS";
	private static final String ACTION_CANCEL = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233637_c24ee1ad33.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233637_c24ee1ad33.PlaylistManager.action.SAVE";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233637_c24ee1ad33.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Name of the SharedPreferences file where the status is kept under the STATUS key.
	 */
	private static final String PREFS_NAME = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233637_c24ee1ad33.PlaylistManager";
	private static final String STATUS = "STATUS";
	/**
	 * One day: 1000 * 60 * 60 * 24 = 86,400,000 ms. It is used only when a load intent carries no
	 * max-age extra.
	 */
	private static final long MAX_AGE_MILLISECS = (1000 * 60 * 60 * 24);
	/**
	 * Replaced on every load and save; volatile because onStartCommand and onDestroy on the main
	 * thread change its state while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set in onCreate; every broadcast below depends on it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * the loaded playlist
	 */
	private static  Playlist currentPlaylist;

	/**
	 * Set on the main thread in onStartCommand and read on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; the error and not-loaded broadcasts read this
	 * field rather than the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by ACTION_EXPAND and kept afterwards; onStartCommand and onDestroy cancel it from
	 * the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Names the worker thread that IntentService starts.
	 */
	public Shoutcastradio_1594233637_c24ee1ad33_PlaylistManager() {
    	super("Shoutcastradio_1594233637_c24ee1ad33_PlaylistManager");
	}

	/**
	 * Builds an explicit intent for this service; passed to startService it queues a load of
	 * filename with no age limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Shoutcastradio_1594233637_c24ee1ad33_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the age check off, so these loads read the file however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/*
	 * try to load the specified playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Returns the playlist only when the load succeeded and the file is fresh enough; other
		// failures return null with the reason left in status, and a cancelled load returns null
		// without changing status. The loader is stored in the field before load starts, so a
		// cancel on the main thread can flag it during the read.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if (loader != null) {
			try {
				// Time is taken before loading, so a slow read does not add to the measured age.
				long now = System.currentTimeMillis();
				// Cancel and failure are reported through the loader's flags, checked once load
				// returns.
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: with a max age of 86,400,000 and a file 90,000,000 ms old, the
					// status becomes STALE and null is returned. A negative age, meaning a
					// modified time in the future, also counts as stale.
					long fileAge = now - loader.timestamp;
					
					// Any max age of 0 or less skips the check, a negative extra included.
					if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// The playlist is only built for a fresh file; a stale file is read but
						// never built.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// This runs before the caller checks for cancellation.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (!loader.isCancelled()) {
					// Failed without cancel gives ERROR_LOADING; a cancelled load leaves status at
					// LOADING here, and onHandleIntent then sets CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to tell a missing file apart as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		// Reads the status persisted by setStatus, or UNKNOWN when the key was never written; it
		// needs only a ContextWrapper, so callers outside the service can poll it.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(STATUS)) {
			// The stored string must be a PlaylistStatus constant name, or valueOf throws
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	public static String getPrefix() {
		// This matches the start of the action, broadcast and prefs names above. The extra keys
		// use a shorter prefix and do not match it.
		return "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594233637_c24ee1ad33.PlaylistManager.";
	}

	/**
	 * Set the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Supplies the playlist that ACTION_EXPAND and ACTION_SAVE read; the value is held only in
		// this static field and not persisted.
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null filename or an empty filename ends in ERROR_SAVING plus an error
	 * broadcast, the same as an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Becomes true only after save returns without throwing; everything else falls through to
		// the error branch below.
		boolean saved = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Status is SAVING while this loader is active, so onDestroy will not cancel it.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					// An IOException here skips both SAVED and the saved broadcast.
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Only the filename goes into the error broadcast; the playlist id is left out.
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is set before persisting because broadcastError reads the field. Commit is
	 * synchronous, so readStatus sees the new value at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		// Because the intent carries CATEGORY_DEFAULT, a receiver's IntentFilter must list that
		// category as well as the action to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		// LocalBroadcastManager delivers only to receivers registered with it inside this app's
		// process.
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String name, PlaylistStatus status) {
		// Same preferences file that readStatus reads.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Set the status first: the broadcast reports the current status as the failure reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The name is the string that PlaylistStatus.valueOf turns back into the constant, as
		// readStatus does.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/*
	 * get the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, not the field, so it works without a live service instance.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// A finished or failed load returns false, since status has moved on from LOADING.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as both loading and saving, since an expand may be followed by a save
		// in the same intent.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be ready before onHandleIntent runs, since every broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Loads are cancelled when the service goes away, but an active save is left to finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// if we were loading and are no longer active (onDestroy was called) then cancel the loader. If we were saving then let the
			// save complete, however.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// The expander is cancelled whatever the status, unlike the loader, which is spared during
		// a save.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is checked, so isLoading reports true while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the one-day default applies; createLoadIntent always supplies
				// 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
				Playlist playlist = null;

				// A null or empty filename never reaches the loader and is reported through the
				// error broadcast, not the not-loaded one.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
	                playlist = loadPlaylist(filename, maxAgeMillisecs);
	    			
	    			// Cancellation is checked after the load finishes. A cancelled load is
	    			// reported as CANCELLED_LOADING through the error broadcast, not as loaded.
	    			if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
	    				if (playlist != null) {
	    					if (playlist != null) {
	    						final Intent loadedIntent = new Intent();
	    						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	    						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    						// The playlist is stored before broadcasting, so receivers calling
	    						// getCurrentPlaylist see the new playlist.
	    						Shoutcastradio_1594233637_c24ee1ad33_PlaylistManager.currentPlaylist = playlist;
	    						loadedIntent.putExtra(EXTRA_FILENAME, filename);
	    						// Receivers get the filename and playlist id; the playlist itself
	    						// is read through getCurrentPlaylist.
	    						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    						broadcastManager.sendBroadcast(loadedIntent);
	    					}
	    				}
	    				else {
	    					// Reached when the load was not cancelled but produced nothing, so
	    					// receivers can tell this apart from a cancel, which goes out as an
	    					// error.
	    					final Intent notLoadedIntent = new Intent();
	    					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					// Carries the reason the load produced nothing, such as STALE,
	    					// NOT_FOUND or ERROR_LOADING.
	    					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
	    					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
	    					broadcastManager.sendBroadcast(notLoadedIntent);
	    				}
	    			}
	    			else {
	    				// A playlist that loaded before the cancel is dropped here, and
	    				// currentPlaylist keeps its old value.
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
	       				broadcastError(filename, null);
	    			}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The expand builds on the static current playlist, set by an earlier load, expand
				// or setCurrentPlaylist.
				Playlist basePlaylist = Shoutcastradio_1594233637_c24ee1ad33_PlaylistManager.currentPlaylist;
				String playlistId = null;
				Playlist playlist = null;
				
				if (basePlaylist != null) {
					// Taken here so the error broadcasts below can report the base id on every
					// later path.
					playlistId = basePlaylist.id;
					// All four array IDs must be supplied. The default of 0 makes getStringArray
					// throw Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename disables saving here. A missing filename still
					// reaches savePlaylist, which rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
					// The cancel flag is checked once before any work; a cancel during building is
					// caught by the expander check below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
					}
					else {
						if (basePlaylist != null) {
							final Resources resources = getResources();
	
							if (resources != null) {
								// Stored in the field before tracks are added, so onStartCommand
								// or onDestroy can cancel it mid-build.
								expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
								
								if (expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									
									// Author, image, description and album are copied from the
									// base playlist; id and title went to the constructor.
									expander.author = basePlaylist.author;
									expander.imageUrl = basePlaylist.imageUrl;
									expander.description = basePlaylist.description;
									expander.album = basePlaylist.album;
	
									// The four arrays are passed as read, with no length check in
									// this method.
									playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
	
					// A cancel that arrives while tracks are being added ends here, before any
					// save.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told with the base playlist, not the expanded one, and
						// before currentPlaylist changes.
						AudioService.onPlaylistExpanded(basePlaylist);
	
						if (playlist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the base one before the broadcast
							// goes out.
							Shoutcastradio_1594233637_c24ee1ad33_PlaylistManager.currentPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						
						// The save runs after the expanded broadcast on the same worker thread, so
						// status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						// A null build result ends as ERROR_EXPANDING with the base playlist id.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// No current playlist means nothing to expand and no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever playlist is current. If there is none, the result is
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// The flags are set here rather than in onHandleIntent because the worker handles
				// one intent at a time, so a queued cancel would only run after the work it is
				// meant to stop.
				cancelled = true;
				
				if (loader != null) {
					// Marked by setting its state directly; onHandleIntent then sees it through
					// isCancelled.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}

				// Stopping the service triggers onDestroy, which cancels again whatever loader or
				// expander is still pending or running.
				stopSelf();
			}
		}
		
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
