/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. The intent action picks the branch in
 * onHandleIntent. Each step records a PlaylistStatus both in the volatile field and in a private
 * SharedPreferences file, so the static isBusy helpers and getStatus can read it from other
 * components. The last loaded or expanded playlist lives in a static field that the expand and
 * save branches read, so they depend on an earlier load or setCurrentPlaylist call. A cancel
 * intent is acted on in onStartCommand, which sets a flag and cancels the loader or expander the
 * worker may be using.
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

public class Shoutcastradio_1594228670_ce8f049245_PlaylistManager extends IntentService {

	private static final String BROADCAST_ACTION_PREFIX = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228670_ce8f049245." + "PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.app400450.sixty.radio." + "PlaylistManager.";
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives any one service instance; the loaded and expanded broadcasts set it,
	 * and the expand and save branches read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read or write shared state from the main
	 * thread while onHandleIntent runs on the worker; setStatus mirrors this value to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent in onStartCommand; the load and expand branches check it.
	 */
	private volatile boolean cancelled;

	public Shoutcastradio_1594228670_ce8f049245_PlaylistManager() {
		super("Shoutcastradio_1594228670_ce8f049245_PlaylistManager");
	}
	
	/**
	 * Builds an explicit LOAD intent for this service; the max age of 0 turns off the staleness
	 * check, while an intent without that extra gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename){
		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1594228670_ce8f049245_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// 0 for no max age
		return intent;
	}
	
	/**
	 * Returns null on cancel, loader error, stale file, missing file or IO error. On cancel no
	 * status is set here, and the caller decides what to report.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis){
		// Held in a field so onStartCommand and onDestroy can mark it cancelled while load() runs.
		loader = new Playlist.PlaylistLoader();
		if(loader == null) return null;
		Playlist playlist = null;
		try{
			// Age is measured from this moment back to loader.timestamp. For example, with a max
			// age of 86,400,000 ms (one day), a file loaded 25 hours earlier has an age of
			// 90,000,000 ms and is stale.
			long currentMillis = System.currentTimeMillis();

			// load the playlist file
			loader.load(this, filename);
			// A failed load sets ERROR_LOADING; a cancelled one returns null with the status left
			// at LOADING.
			if(loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if(loader.isCancelled() || loader.isFailed()) return playlist;

			// Make sure the file is not too old.
			long loadedAtMillis = loader.timestamp;
			long actualMaxAge = currentMillis - loadedAtMillis;
			// A negative age means timestamp is later than now, and that is also treated as stale.
			if(maxAgeMillis > 0 && (actualMaxAge < 0 || actualMaxAge > maxAgeMillis)){		// consider playlist stale
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			// convert to a playlist
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears about the playlist here, before the caller broadcasts it and
			// stores it as the current playlist.
			AudioService.onPlaylistLoaded(playlist);
			
		} catch(FileNotFoundException fe){
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch(IOException e){
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * The same file is written by putStatusPref and read by getStatus, which is how other
	 * components see this service's status.
	 */
	private static final String PLAYLIST_MANAGER_PREF_FILE = "com.mivorio.app400450.sixty.radio.Shoutcastradio_1594228670_ce8f049245." + "PlaylistManager";

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREF_FILE, Context.MODE_PRIVATE);
		// A missing key yields UNKNOWN; the stored string always comes from status.name(), so
		// valueOf gets back a defined constant.
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public final static String ACTION_LOAD = BROADCAST_ACTION_PREFIX + "action.LOAD";
	public final static String ACTION_EXPAND = BROADCAST_ACTION_PREFIX + "action.EXPAND";
	public final static String ACTION_SAVE = BROADCAST_ACTION_PREFIX + "action.SAVE";
	public final static String ACTION_CANCEL = BROADCAST_ACTION_PREFIX + "action.CANCEL";

	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	public final static String ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public final static String ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public final static String ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public final static String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String ACTION_ERROR = BROADCAST_ACTION_PREFIX + "broadcast.ERROR";

	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	private final static String PREF_KEY_STATUS = "STATUS";

	public static String getActionPrefix() {
		return BROADCAST_ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every broadcast method sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    @Override
    public void onDestroy() {
		// While saving, the loader holds a playlist being written, so it is left alone; otherwise
		// a running or pending load is marked cancelled when the service goes away.
		if(status != PlaylistStatus.SAVING && loader != null){
			if(loader.isRunning() || loader.isPending()) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
    	super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first so isBusyLoading reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the default is 86,400,000 ms, one day; createLoadIntent always
				// passes 0, which disables the check.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);	// default is 1 day
				Playlist playlist = null;
				// A null or empty filename skips loading and reports ERROR_LOADING with no
				// filename extra.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				}
				else {
					// something wrong with filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// check for cancellation
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					broadcastPlaylistLoaded(playlist, filename);
				}
				else{
					// The not-loaded broadcast carries the current status: STALE, NOT_FOUND,
					// or ERROR_LOADING (also when the loader reported an error).
					Intent msg = createNotLoadedIntent(filename);
					broadcastManager.sendBroadcast(msg);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the static current playlist, so a load or setCurrentPlaylist
				// must have come first.
				Playlist currentPlaylist = getCurrentPlaylist();
				if(currentPlaylist == null){
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist playlist = null;
				// Captured before expanding so the error broadcasts can name the playlist.
				String playlistId = currentPlaylist.id;
				// Each id names a string-array resource; the four arrays are passed side by side
				// to addTracks.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean doSave = false;
				// A null filename also passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				if(!"".equals(filename)){
					doSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				if(cancelled){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
				}
				else {
					Resources resources = getResources();
					if(resources != null){
						// Stored in the field so a cancel arriving through onStartCommand can call
						// cancel() on it while tracks are added.
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if(expander != null){
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.author = currentPlaylist.author;
							expander.description = currentPlaylist.description;
							expander.imageUrl = currentPlaylist.imageUrl;
							expander.album = currentPlaylist.album;
							Playlist expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							playlist = expandedPlaylist;
						}
					}
				}
				// Catches a cancel that landed during addTracks or build.
				if(expander != null && expander.isCancelled()){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if(playlist != null){
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(currentPlaylist);
					// This broadcast also replaces the static current playlist with the expanded
					// one.
					broadcastPlaylistExpanded(playlist);
					// Saving runs after the expanded broadcast, so the status moves from EXPANDED
					// to SAVING and then SAVED or ERROR_SAVING.
					if(doSave){
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
				savePlaylist(playlist, playlistFile);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}
	
	@Override	// this is so we can cancel
    public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null){
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)){
				cancelled = true;
				if(loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null) expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued by super; onHandleIntent then does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
		
    /**
     * EXPANDING counts as busy loading as well as busy saving, since an expand may end in a save.
     */
    static boolean isBusyLoading(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isBusySaving(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)){
			setStatus(PlaylistStatus.SAVING);
			// Replaces the load loader with one holding the playlist; onDestroy sees SAVING and
			// does not cancel it.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) return;
			try{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Only a completed save returns here; bad arguments and IO errors both fall
				// through to ERROR_SAVING.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private Intent createNotLoadedIntent(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the intent is built, so it carries whatever the failed load set,
		// for example STALE or NOT_FOUND.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		return intent;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if(playlist != null){
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is set before sending, so receivers calling getCurrentPlaylist
			// see the new one.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * The filename and playlist id extras are added only when non-null; EXTRA_STATUS is always
	 * present.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if(playlist != null){
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field and the preference are updated together, so the broadcast extras and getStatus
		// report the same value.
		putStatusPref(PREF_KEY_STATUS, status);
	}

	private void putStatusPref(String prefKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefKey, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the broadcast that follows.
				editor.commit();
			}
		}
	}

}
