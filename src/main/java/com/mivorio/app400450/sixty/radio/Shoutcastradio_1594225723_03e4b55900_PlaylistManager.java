/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in shared preferences, so the static query methods can read the last status from other
 * components without binding to the service. The static current playlist links the actions: a load
 * or an expand replaces it, and expand and save read from it. Cancel requests are handled in
 * onStartCommand on the main thread, before they are queued, so they can stop a loader or expander
 * that the worker is running.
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

public class Shoutcastradio_1594225723_03e4b55900_PlaylistManager extends IntentService {

	/**
	 * Static, so it lives beyond any one service instance; set by a successful load or expand and
	 * by setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Mirrors the last setStatus value and is put into broadcasts as EXTRA_STATUS; volatile
	 * because onDestroy reads it on the main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Kept in a field so onStartCommand and onDestroy, on the main thread, can cancel a load or
	 * save that is running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Held for the same reason as loader: the main thread can cancel an expansion that is in
	 * progress.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a cancel intent and never cleared here, so every later load or expand on this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	private static final String PREFIX = "com.mivorio.app400450.sixty.radio.PlaylistManager.";
	/**
	 * Names the shared preferences file whose single "STATUS" key holds the persisted status.
	 */
	private static final String PREFS = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225723_03e4b55900.PlaylistManager";

	// actions
        public static final String ACTION_LOAD = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225723_03e4b55900.PlaylistManager.action.LOAD";
        public static final String ACTION_SAVE = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225723_03e4b55900.PlaylistManager.action.SAVE";
        public static final String ACTION_EXPAND = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225723_03e4b55900.PlaylistManager.action.EXPAND";
        public static final String ACTION_CANCEL = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225723_03e4b55900.PlaylistManager.action.CANCEL";

	// broadcasts
        public static final String BROADCAST_ERROR = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225723_03e4b55900.PlaylistManager.broadcast.ERROR";
        public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225723_03e4b55900.PlaylistManager.broadcast.PLAYLIST_LOADED";
        public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225723_03e4b55900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225723_03e4b55900.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225723_03e4b55900.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// extras
	public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = PREFIX + "extra.STATUS";
	public static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX + "extra.SAVE_AFTER_EXPANDING";

	public static String getPrefix() {
		return "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594225723_03e4b55900.PlaylistManager.";
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
	 * maxAgeMs > 0, so a file of any age loads.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1594225723_03e4b55900_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when the key is absent; only saveStatus writes it, with enum names, so
	 * valueOf gets a valid constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if ((settings != null) && settings.contains("STATUS"))
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return(getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts here and in isSavingOrExpanding, so an expansion makes both checks true.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	public Shoutcastradio_1594225723_03e4b55900_PlaylistManager() {
		super("Shoutcastradio_1594225723_03e4b55900_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * When the status is SAVING the loader is the one writing the file, so it is left alone;
	 * otherwise a pending or running load is marked CANCELLED. An active expander is cancelled in
	 * every case.
	 */
	@Override
	public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING)
			if ((loader != null) && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent returns with no status change and no broadcast.
		if (intent == null)
			return;

		Playlist playlist = null;
		final String action = intent.getAction();

		// onStartCommand has already done the cancel work by the time this queued intent arrives,
		// so nothing is left to do.
		if (ACTION_CANCEL.equals(action)) {
			;
		} else if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The 24-hour default (86,400,000 ms) applies only when the extra is absent;
			// createLoadIntent always sets 0.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); //24 * 60 * 60 * 1000 = 24 hours

			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself and returns null
			// in every case except FRESH.
			playlist = loadPlaylist(filename, maxAge);

			// Checked after the load because a cancel can arrive while it runs; a cancel request
			// cancels the expander too, so that is checked as well.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// The broadcast carries the status that loadPlaylist left, e.g. STALE for a file 25
			// hours old under the 24-hour default, so receivers can tell the causes apart.
			if (playlist == null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			} else if (playlist != null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Replaced before the broadcast, so receivers calling getCurrentPlaylist see the
				// new playlist.
				currentPlaylist = playlist;
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcast);
			}
			return;
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Copied to a local variable so a later reassignment of the static field does not
			// change the source used below.
			final Playlist source = currentPlaylist;
			if (source == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String id = source.id;

			// Each array extra must hold an existing array resource id, since
			// Resources.getStringArray throws NotFoundException for an unknown id such as the
			// default 0.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs both the flag and a non-empty name; a null filename passes this test,
			// but savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpand = ((!("".equals(filename))) && intent
					.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id);
			} else if (source != null) {
				final Resources resources = this.getResources();
				if (resources == null)
					;
				else {
					// The expander starts with the source id and title; the metadata copied below
					// keeps the source's description, album, author and image.
					expander = new Playlist.PlaylistExpander(source.id, source.title);

					if (expander != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);

						expander.description = source.description;
						expander.album = source.album;
						expander.author = source.author;
						expander.imageUrl = source.imageUrl;

						// The four arrays are passed together to addTracks, and build produces the
						// expanded playlist.
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// The main thread may cancel the expander while addTracks runs, so this check comes
			// after building.
			if ((expander != null) && (expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			}

			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is given the source playlist, not the expanded one.
				AudioService.onPlaylistExpanded(source);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
				return;
			}

			if (playlist != null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcast);
			}

			// Saves the expanded playlist under the request's filename; savePlaylist then moves
			// the status through SAVING to SAVED or ERROR_SAVING.
			if (saveAfterExpand)
				savePlaylist(playlist, filename);
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// Saves whatever playlist is current when this intent is handled, which may have come
			// from an earlier load or expand.
			savePlaylist(currentPlaylist, filename);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so the cancel takes effect while
		// the worker is busy. stopSelf leads to onDestroy, and the intent still goes to super,
		// where it is handled as a no-op.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Updates the field used in broadcasts and the persisted copy read by getStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so getStatus sees the new value once setStatus
				// returns.
				editor.commit();
			}
		}

	}
		
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;
		try {
			// Taken before the load, so time spent reading the file does not count toward the age.
			final long now = System.currentTimeMillis();

			loader.load(this, filename);
			if (loader.isCancelled() || loader.isFailed())
				return null;

			// Example: a timestamp from 30 hours ago gives an age of 108,000,000 ms, more than
			// 86,400,000, so the result is STALE. A timestamp in the future gives a negative age,
			// which is also STALE.
			final long age = (now - loader.timestamp);
			if (maxAgeMs > 0) {
				if ((age < 0) || (age > maxAgeMs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}

			// FRESH is set only after the age check passes or is skipped.
			Playlist playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
			e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or filename ends as ERROR_SAVING and sends an error broadcast without
		// touching the loader.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replaces any loading loader, so onDestroy, seeing SAVING, leaves this save running.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Reached only when save throws.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Puts the current status field into the broadcast, so callers set the status first; the
	 * filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(broadcast);
	}

}
