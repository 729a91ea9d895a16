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
 * Background service to load and store playlists asynchronously from the UI thread
 */
public class Shoutcastradio_1594232769_805fd9c039_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232769_805fd9c039.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232769_805fd9c039.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232769_805fd9c039.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232769_805fd9c039.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_FILENAME = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Default maximum playlist age of 24 * 60 * 60 * 1000 = 86,400,000 ms (one day). It applies
	 * only when a LOAD intent carries no EXTRA_MAX_AGE_MILLISECS, and createLoadIntent always
	 * supplies 0.
	 */
	private static final int MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String STATUS_PREF_KEY = "STATUS";
	
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232769_805fd9c039.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232769_805fd9c039.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232769_805fd9c039.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232769_805fd9c039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232769_805fd9c039.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_STATUS = "com.mivorio.app400450.sixty.radio.PlaylistManager.extra.STATUS";
	
	/**
	 * The trailing "." is removed again to form the SharedPreferences file name. getStatus and
	 * saveStatus must build the same name, or status written by the service is never read back.
	 */
	private static final String PACKAGE_PREFIX = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594232769_805fd9c039.PlaylistManager".concat(".");

	/**
	 * Keep track of the current (most recently loaded or expanded) playlist
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Keep track of the current playlist loader so we can check if it is running and cancel it if necessary
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	
	/**
	 * Keep track of the current playlist expander so we can check if it is running and cancel it if necessary
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Keep track of the current status to use for UI updates
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Convenience object for sending broadcasts to the UI
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Keeps track of whether the user has cancelled the current operation using the CANCEL action
	 */
	private volatile boolean cancelled;

	public Shoutcastradio_1594232769_805fd9c039_PlaylistManager() {
		// IntentService runs LOAD, EXPAND and SAVE one at a time on a single worker thread. CANCEL
		// is acted on earlier, in onStartCommand on the main thread.
		super("Shoutcastradio_1594232769_805fd9c039_PlaylistManager");
	}
	
	/**
	 * Utility to create an Intent with LOAD action to start the service
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1594232769_805fd9c039_PlaylistManager.class);

		// Add the specified extras to the intent
		intent.putExtra(EXTRA_FILENAME, filename);

		// 0 max age means the loaded playlist is never considered stale
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Load the playlist from file, checking first that we can get the information we need from the
	 * input to a PlaylistLoader.   The caller is responsible for broadcasting that the load was successful.
	 */
	private Playlist loadPlaylist(String filename, long MAX_AGE_MILLISECS) {
		// Returns null on cancel, failure, stale data or I/O error. The caller decides what to
		// broadcast.
		Playlist playlist = null;
		
		this.playlistFile = new Playlist.PlaylistLoader();
		if (this.playlistFile != null) {
			PlaylistStatus status = PlaylistStatus.ERROR_LOADING;

			try {
				// The time is taken before loading, so age is measured from when the load started.
				long currentTime = System.currentTimeMillis();
				this.playlistFile.load(this, filename);
				
				// A failed load records ERROR_LOADING before returning. onHandleIntent then reports
				// either the cancellation or PLAYLIST_NOT_LOADED.
				if (this.playlistFile.isCancelled() || this.playlistFile.isFailed()) {
					// The load was cancelled or there was an error so exit with null
					if (this.playlistFile.isFailed()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				
				long age = currentTime - playlistFile.timestamp;
				// A maximum age of 0 or less disables the check. Example: with max 86,400,000, a
				// file saved 25 hours earlier has age 90,000,000 and is STALE. A timestamp in the
				// future gives a negative age and is also STALE.
				if ((MAX_AGE_MILLISECS > 0) && (age < 0 || age > MAX_AGE_MILLISECS)) {
					this.setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				playlist = this.playlistFile.getPlaylist(this);

				this.setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first.
				// Any other IOException leaves the status at ERROR_LOADING.
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			this.setStatus(status);
		}
		
		return playlist;
	}
	
	/**
	 * Return the most recently set status
	 * @return status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Status is read from SharedPreferences rather than the instance field, so callers can
		// query it without a running service. valueOf throws IllegalArgumentException if the
		// stored string is not a PlaylistStatus name.
		final SharedPreferences settings = context.getSharedPreferences(PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_PREF_KEY)) {
			status = PlaylistStatus.valueOf(settings.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save the playlist to the specified filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, ends as ERROR_SAVING. Status is set before
		// broadcastError because the broadcast reads the status field.
		if (playlist == null || filename == null || ("".equals(filename))) {
			PlaylistStatus status = PlaylistStatus.ERROR_SAVING;
			this.setStatus(status);
			this.broadcastError(filename, null);
			return;
		}

		this.setStatus(PlaylistStatus.SAVING);

		this.playlistFile = new Playlist.PlaylistLoader(playlist);
		if (this.playlistFile == null) {
			return;
		}
		
		try {
			this.playlistFile.save(this, filename);
			
			this.setStatus(PlaylistStatus.SAVED);
			
			this.broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			
			this.broadcastError(filename, null);
		}
	}

	/**
	 * This updates the field that broadcasts read and persists the value for getStatus. Always
	 * call it before sending the matching broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		saveStatus(STATUS_PREF_KEY, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add the specified extras to the intent
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
	    final SharedPreferences settings = getSharedPreferences(PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1), Context.MODE_PRIVATE);
	    if (settings != null) {
		    SharedPreferences.Editor editor = settings.edit();
		    if (editor != null) {
			    editor.putString(key, status.name());
			    // commit() writes synchronously on the worker thread, so getStatus sees the new
			    // value as soon as this returns.
			    editor.commit();
		    }
	    }
	}
	
	/**
	 * Broadcast error
	 * @param filename file that was being loaded or saved, or null if expanding
	 * @param playlistId playlist that was being expanded or null if loading
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
	
		// The broadcast carries whatever status was set last, so callers must call setStatus
		// first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader is not marked cancelled, so the write it is doing is not
		// flagged as cancelled on teardown.
		if (this.status != PlaylistStatus.SAVING && this.playlistFile != null) {
			if (this.playlistFile.isPending() || this.playlistFile.isRunning()) {
				// Cancel the loader
				this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		PlaylistStatus status;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default is used only if the extra is absent. Intents from
			// createLoadIntent send 0, which skips the age check.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);

			if (filename == null || "".equals(filename)) {
				status = PlaylistStatus.ERROR_LOADING;
				this.setStatus(status);
				this.broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			
			// Cancellation takes precedence: even a successfully loaded playlist is reported as
			// CANCELLED_LOADING.
			if (cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
				status = PlaylistStatus.CANCELLED_LOADING;
				this.setStatus(status);
				this.broadcastError(filename, null);
				return;
				
			} else if (playlist != null) {
				// The load was successful so save a reference to it and broadcast that so the UI will be updated
				currentPlaylist = playlist;
				this.broadcastPlaylistLoaded(playlist, filename);
			} else {
				this.broadcastPlaylistNotLoaded(filename);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			
			// Expansion works on the playlist most recently loaded or expanded. It is held in a
			// local so later changes to the static field do not affect this run.
			final Playlist playlist = currentPlaylist;

			// We need to be sure the playlist is loaded before expanding it
			if (playlist == null) {
				status = PlaylistStatus.ERROR_EXPANDING;
				this.setStatus(status);

				this.broadcastError(null, null);
				return;
			}
			final String playlistId = playlist.id;
			
			// All four resource IDs must be supplied. 0 is never a valid resource ID, and
			// getStringArray(0) throws Resources.NotFoundException.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the flag and a filename that is not "". A null filename passes this
			// test, and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			Playlist expandedPlaylist = null;
			// If it was cancelled, report that instead of expanding
			if (cancelled) {
				status = PlaylistStatus.CANCELLED_EXPANDING;
				this.setStatus(status);
				
				this.broadcastError(null, playlist.id);
			} else if (playlist != null) {
				Resources resources = this.getResources();
				if (resources != null) {
					this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (this.playlistExpander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						this.playlistExpander.description = playlist.description;
						this.playlistExpander.album = playlist.album;
						this.playlistExpander.author = playlist.author;
						this.playlistExpander.imageUrl = playlist.imageUrl;
						expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// A cancelled expander is reported as CANCELLED_EXPANDING even if build() returned a
			// playlist.
			if ((this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
				status = PlaylistStatus.CANCELLED_EXPANDING;
				this.setStatus(status);
				
				this.broadcastError(null, playlistId);
			} else if (expandedPlaylist != null) {
				// The playlist expansion was successful, so update the current playlist to refer to this one
				// and broadcast that so that the UI will be updated

				this.setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(playlist);

				final Playlist pl = expandedPlaylist;
				if (pl != null) {
					Intent bintent = new Intent();
					bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					bintent.addCategory(Intent.CATEGORY_DEFAULT);

					// Update the current playlist with the new expanded one
			    	currentPlaylist = pl;
					
					// Add the specified extras to the intent
					bintent.putExtra(EXTRA_PLAYLIST_ID, pl.id);

					broadcastManager.sendBroadcast(bintent);
				}

				if (saveAfterExpanding) {
					// savePlaylist moves the status from EXPANDED to SAVING, then to SAVED or
					// ERROR_SAVING.
					savePlaylist(pl, filename);
				}
			} else {
				status = PlaylistStatus.ERROR_EXPANDING;
				this.setStatus(status);

				this.broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			this.setStatus(PlaylistStatus.SAVING);

			// This saves whatever is current. If nothing has been loaded, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Nothing to do here; the cancel flag was set in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs before the intent is queued, so a CANCEL reaches a load or expand that is
			// already in progress. The flag stays set for the rest of this service instance.
			if (ACTION_CANCEL.equals(action)) {
				// Set a flag so that the loading code knows to cancel the load in progress
				cancelled = true;
				
				// If either of the loader or the expander is running at the moment, then cancel them
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				this.stopSelf();
			}
		}
		// Every intent, CANCEL included, is still queued for onHandleIntent. There CANCEL does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Broadcast indicator that we have loaded a playlist so that components such as the UI can pick it up and display it
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		// A null playlist sends no broadcast at all.
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
	
			// Update the current playlist with the loaded one
	    	currentPlaylist = playlist;
			
			// Add the specified extras to the intent
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Broadcast indicator that we have not loaded a playlist
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// This carries the status left by loadPlaylist, such as NOT_FOUND, STALE or ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());

		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}
}
